package qualcomm.utils;

/**
 * Bitwise CRC-16 with polynomial 0x1021, most significant bit first, start value 0xFFFF and no
 * final xor. State carries across update calls until reset.
 */
public class CRC16{
    // CRC value
    private int value;

    /**
     * Constructor for crc class. Initializes crc value.
     */
    public CRC16() {
        value = 0xffff;            // CRC-CCITT (0xFFFF)
    }

    /**
     * Calculate crc on input byte array of size length.
     * @param aByte byte array
     * @param off  offset
     * @param sz  length
    * @return crc value
     */
    public short update(final byte[] aByte, int off, int sz) {
        int wCPoly = 0x1021;      // CRC-CCITT (0x1021)
        for (int i=0; i<sz; i++) {
            byte byte0 = aByte[off+i];
            for (int j=0; j<8; j++) {
                // Each input bit is compared with the register's top bit before the shift.
                boolean bit1 = ((byte0 >> (7-j) &1) == 1);
                boolean bit2 = ((value >> 15 &1) == 1);
                value <<= 1;
                if (bit2 ^ bit1) {
                    value = value ^ wCPoly;
                }
            }
            // Shifting carries bits above 16. Masking after every byte keeps the int bounded, and
            // bit 15 stays the register's top bit.
            value = (value & 0xFFFF);
        }
        int xorOut=0x0000;         // xor_out = 0x0000
        // The result is a signed short; mask it with 0xFFFF to get the unsigned CRC.
        return (short)(value ^ xorOut);
    }
    
    public short update(final byte[] aByte) {
        return update(aByte, 0, aByte.length);
    }

    /**
     * Reset the crc value.
     */
    public void reset() {
        value = 0xffff;
    }
}
