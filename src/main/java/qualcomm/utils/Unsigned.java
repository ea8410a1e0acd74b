package qualcomm.utils;

/**
 * The class provides fixes for issues regarding unsigned interpretation of
 * signed Java primitives.
 */
public class Unsigned {

	/**
	 * Unsigned byte conversion
	 * 
	 * @param value
	 * @return
	 */
	public static final short ushort(byte value) {
		int data = value;
		// Masking after sign extension keeps only the low 8 bits, so byte -1 becomes 255.
		return (short) (data & 0x000000FF);
	}

	/**
	 * Unsigned byte conversion
	 * 
	 * @param value
	 * @return
	 */
	public static final int uint(byte value) {
		return value & 0x000000FF;
	}

	/**
	 * Unsigned short conversion
	 * 
	 * @param value
	 * @return
	 */
	public static final int uint(short value) {
		// Short -1 becomes 65535.
		return value & 0x0000FFFF;
	}

	/**
	 * Unsigned byte conversion
	 * 
	 * @param value
	 * @return
	 */
	public static final long ulong(byte value) {
		// Byte -1 becomes 255 as a long.
		return value & 0x00000000000000FFL;
	}

	/**
	 * Unsigned short conversion
	 * 
	 * @param value
	 * @return
	 */
	public static final long ulong(short value) {
		return value & 0x000000000000FFFFL;
	}

	/**
	 * Unsigned int conversion
	 * 
	 * @param value
	 * @return
	 */
	public static final long ulong(int value) {
		// The long mask keeps all 32 bits unsigned, so int -1 becomes 4294967295.
		return value & 0x00000000FFFFFFFFL;
	}
}
