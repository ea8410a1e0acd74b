/*
 * Packs booleans into bytes, eight per byte with the lowest index in bit 0, and renders them as
 * two hex digits per byte, in array order or reversed.
 */
package qualcomm.utils;

public class BooleanArray {
    public static final String toBigEndianHexString(boolean[] ba) {
        return toBigEndianHexString(ba, 0, ba.length);
    }
    
    public static final String toBigEndianHexString(boolean[] ba, int offset, int size) {
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < size; i += 8) {
            byte b = 0;
            
            for (int j = 0; (j < 8) && 
                            (j+i < size) && 
                            (offset+i+j < ba.length); j++) {
                                
                // Bits past size or the array end stay zero, though a byte is still emitted for
                // each group of eight; with ba[1] and ba[8] set, the bytes are 0x02 then 0x01,
                // giving 0201.
                b |= (ba[offset+i+j]? 1 << j : 0);
            }
            
            sb.append(String.format("%02x", b));
        }
        
        return sb.toString();
    }

    public static final String toLittleEndianHexString(boolean[] ba) {
        return toLittleEndianHexString(ba, 0, ba.length);
    }
    
    public static final String toLittleEndianHexString(boolean[] ba, int offset, int size) {
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < size; i += 8) {
            byte b = 0;
            
            for (int j = 0; (j < 8) && 
                            (j+i < size) && 
                            (offset+i+j < ba.length); j++) {
                                
                b |= (ba[offset+i+j]? 1 << j : 0);
            }
            
            // Prepending reverses the byte order, so that same input gives 0102 here.
            sb.insert(0, String.format("%02x", b));
        }
        
        return sb.toString();
    }
}
