/*
 * Holds one field made of a 16-bit tag, a 16-bit length and a 64-bit long value, either built
 * directly or decoded little-endian from a byte array.
 */
package qualcomm.tme;

import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.utils.ByteArray;

public class Field_long {
    public Field_long(TME_TAGS.TAGS tag, int len, long val){
        this.tag = tag;
        this.len = len;
        this.value = val;
    }

    public Field_long(byte[] src, int offset){
        int rawTag = ByteArray.littleEndianToShort(src,offset + 0);
        // Masks to 16 bits so a tag read as negative, such as -1, becomes 65535.
        rawTag = 0xffff & rawTag;
        this.tag = TME_TAGS.TAGS.convert(rawTag);
        this.len = ByteArray.littleEndianToShort(src,offset + 2);
        this.value = ByteArray.littleEndianToLong(src,offset + 4);
    }

    public TME_TAGS.TAGS tag;
    public int len;
    public long value;
    /**
     * Encoded width: 2 tag bytes, 2 length bytes and 8 value bytes.
     */
    public final int size = 12;
}
