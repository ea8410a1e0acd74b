/*
 * Holds one field made of a 16-bit tag, a 16-bit length and a 32-bit int value, either built
 * directly or decoded little-endian from a byte array.
 */
package qualcomm.tme;

import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.utils.ByteArray;

public class Field_int {
    public Field_int(TME_TAGS.TAGS tag, int len, int val){
        this.tag = tag;
        this.len = len;
        this.value = val;
    }

    public Field_int(byte[] src, int offset){
        int rawTag = ByteArray.littleEndianToShort(src,offset + 0);
        // Masks to the low 16 bits so a tag read as negative, such as -1, becomes 65535 before
        // conversion.
        rawTag = 0xffff & rawTag;
        this.tag = TME_TAGS.TAGS.convert(rawTag);
        this.len = ByteArray.littleEndianToShort(src,offset + 2);
        this.value = ByteArray.littleEndianToInt(src,offset + 4);
    }

    public TME_TAGS.TAGS tag;
    public int len;
    public int value;
    /**
     * Encoded width: 2 tag bytes, 2 length bytes and 4 value bytes.
     */
    public final int size = 8;
}
