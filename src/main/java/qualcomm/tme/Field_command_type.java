/*
 * Decodes a 4-byte command-type header: minor command type from byte 0, major from byte 1, and a
 * 16-bit length from bytes 2–3 masked to 0–65535.
 */
package qualcomm.tme;

import qualcomm.tme.definitions.TME_MAJOR_CMD_TYPE;
import qualcomm.tme.definitions.TME_SERVICE_MINOR_CMD_TYPE;
import qualcomm.utils.ByteArray;

public class Field_command_type {
	public TME_MAJOR_CMD_TYPE major;
	public TME_SERVICE_MINOR_CMD_TYPE minor;
	public int len;
	public final int size = 4;
	
	public Field_command_type(byte[] data, int offset){
		minor = TME_SERVICE_MINOR_CMD_TYPE.convert(data[offset+0]);
		major = TME_MAJOR_CMD_TYPE.convert(data[offset+1]);
		len = ByteArray.littleEndianToShort(data, offset + 2) & 0xffff;
	}

}
