/*
 * Holds just a 16-bit tag and a 16-bit length, either built directly or decoded little-endian from
 * a byte array, with no value following.
 */
package qualcomm.tme;

import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.utils.ByteArray;

public class Field_map_header {
    public Field_map_header(TME_TAGS.TAGS tag, int len){
        this.tag = tag;
        this.len = len;
    }

    public Field_map_header(byte[] src, int offset){
        int rawTag = ByteArray.littleEndianToShort(src,offset + 0);
        // Masks to 16 bits so a tag read as negative, such as -1, becomes 65535.
        rawTag = 0xffff & rawTag;
        this.tag = TME_TAGS.TAGS.convert(rawTag);
        this.len = ByteArray.littleEndianToShort(src,offset + 2);
    }

    public TME_TAGS.TAGS tag;
    public int len;
    /**
     * Encoded width: 2 tag bytes plus 2 length bytes.
     */
    public final int size = 4;
}
