/*
 * Converts between byte arrays and hex strings or fixed-width short, int and long values, in
 * either byte order. Hex output uses two lowercase digits per byte. The big-endian forms keep
 * array order and the little-endian forms reverse it. Numeric reads and writes go through a
 * ByteBuffer set to the named order. Each to...ByteArray method produces the layout its matching
 * ...To... reader expects.
 */
package qualcomm.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.codec.binary.Hex;

public class ByteArray {
    public static final String toHexString(byte[] ba) {
        return Hex.encodeHexString(ba);
    }
    
    /**
     * Gives the same text as toHexString(ba) for the chosen range; indices outside the array throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final String toHexString(byte[] ba, int offset, int size) {
        return toBigEndianHexString(ba, offset, size);
    }
    
    public static final String toBigEndianHexString(byte[] ba) {
        return toBigEndianHexString(ba, 0, ba.length);
    }
    
    public static final String toBigEndianHexString(byte[] ba, int offset, int size) {
        StringBuilder sb = new StringBuilder();
        
        for (int i = offset; i < offset+size; i++) {
            // A negative byte still prints as two digits, e.g. (byte)0xAB gives ab, because the
            // formatter treats byte values as unsigned for %x.
            sb.append(String.format("%02x", ba[i]));
        }
        
        return sb.toString();
    }

    public static final String toLittleEndianHexString(byte[] ba) {
        return toLittleEndianHexString(ba, 0, ba.length);
    }
    
    public static final String toLittleEndianHexString(byte[] ba, int offset, int size) {
        StringBuilder sb = new StringBuilder();
        
        for (int i = offset; i < offset+size; i++) {
            // Inserting at the front reverses the byte order but keeps each byte's two digits in
            // place: {0x12, 0x34} gives 3412, against 1234 from the big-endian form.
            sb.insert(0, String.format("%02x", ba[i]));
        }
                
        return sb.toString();
    }
    
    public static final short bigEndianToShort(byte[] b, int offset) {
        // The wrapped view starts at offset and spans exactly two bytes, so any bytes after them
        // are ignored; if fewer than two remain, wrap throws IndexOutOfBoundsException.
        ByteBuffer bb = ByteBuffer.wrap(b, offset, Short.BYTES);
        bb.order(ByteOrder.BIG_ENDIAN);
        
        return bb.getShort();
    }
    
    public static final short bigEndianToShort(byte[] b) {
        return bigEndianToShort(b, 0);
    }
    
    public static byte[] toBigEndianByteArray(short i) {
        ByteBuffer bb = ByteBuffer.allocate(Short.BYTES);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort(i);
        
        // Returns the buffer's backing array, exactly Short.BYTES long, with the high byte first.
        return bb.array();
    }
    
    public static final int bigEndianToInt(byte[] b, int offset) {
        ByteBuffer bb = ByteBuffer.wrap(b, offset, Integer.BYTES);
        bb.order(ByteOrder.BIG_ENDIAN);
        
        // For {0x00, 0x00, 0x01, 0x02} this yields 258, while littleEndianToInt on the same bytes
        // yields 0x02010000.
        return bb.getInt();
    }
    
    public static final int bigEndianToInt(byte[] b) {
        return bigEndianToInt(b, 0);
    }
    
    public static byte[] toBigEndianByteArray(int i) {
        ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putInt(i);
        
        return bb.array();
    }
    
    public static final long bigEndianToLong(byte[] b, int offset) {
        ByteBuffer bb = ByteBuffer.wrap(b, offset, Long.BYTES);
        bb.order(ByteOrder.BIG_ENDIAN);
        
        return bb.getLong();
    }
    
    public static final long bigEndianToLong(byte[] b) {
        return bigEndianToLong(b, 0);
    }
    
    public static byte[] toBigEndianByteArray(long i) {
        ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putLong(i);
        
        return bb.array();
    }
    
    public static final short littleEndianToShort(byte[] b, int offset) {
        ByteBuffer bb = ByteBuffer.wrap(b, offset, Short.BYTES);
        // Uses the same windowing as the big-endian reader and differs only in order, so {0x34,
        // 0x12} reads as 0x1234.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        
        return bb.getShort();
    }
    
    public static final short littleEndianToShort(byte[] b) {
        return littleEndianToShort(b, 0);
    }
    
    public static byte[] toLittleEndianByteArray(short i) {
        ByteBuffer bb = ByteBuffer.allocate(Short.BYTES);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort(i);
        
        return bb.array();
    }
    
    public static final int littleEndianToInt(byte[] b, int offset) {
        ByteBuffer bb = ByteBuffer.wrap(b, offset, Integer.BYTES);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        
        return bb.getInt();
    }
    
    public static final int littleEndianToInt(byte[] b) {
        return littleEndianToInt(b, 0);
    }
    
    public static byte[] toLittleEndianByteArray(int i) {
        ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // putInt writes the low byte first, so 1 becomes {0x01, 0x00, 0x00, 0x00}.
        bb.putInt(i);
        
        return bb.array();
    }
    
    public static final long littleEndianToLong(byte[] b, int offset) {
        ByteBuffer bb = ByteBuffer.wrap(b, offset, Long.BYTES);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        
        return bb.getLong();
    }
    
    public static final long littleEndianToLong(byte[] b) {
        return littleEndianToLong(b, 0);
    }
    
    public static byte[] toLittleEndianByteArray(long i) {
        ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(i);
        
        return bb.array();
    }
}
