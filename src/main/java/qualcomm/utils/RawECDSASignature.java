package qualcomm.utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Utility class to support importing/exporting signatures
 * as an octet string (RAW ECDSA signature)
 * 
 * The convention used:
 * 
 * Big Endian (BE): R,S values presented on ascending address order Little
 * Endian (LE): R,S values byte-swapped and presented on descending address order
 * 
 * 
 */
public class RawECDSASignature {

	/**
	 * Internal class for DER length encoding
	 * 
	 *
	 */
	private static class BerLength {
		/**
		 * Number of content bytes the length announces.
		 */
		public int size;
		/**
		 * Bytes taken by the length field itself, including the first byte.
		 */
		public int bytes;
	}

	/**
	 * DER length decoding function
	 * 
	 * @param data
	 * @param offset
	 * @param length
	 * @return false if the length encoding exceeds the data
	 */
	private static boolean berLength(byte[] data, int offset, BerLength length) {

		length.size = 0;
		length.bytes = 0;

		// Long form: the low 7 bits give how many length bytes follow, e.g. 0x81 0x85 gives size
		// 133 and bytes 2.
		if ((data[offset] & 0x80) == 0x80) {
			// bit 0-6
			int bytes = Unsigned.uint(data[offset]) & ~0x80;
			if (data.length < offset + bytes + 1)
				return false;

			for (int i = 0; i < bytes; i++)
				length.size += (Unsigned.uint(data[offset + i + 1]) << (8 * (bytes - i - 1)));

			length.bytes = bytes + 1; // bytes in length encoding itself plus bytes
										// dedicated to indicate length
		} else {
			// bit 0-6
			length.size = data[offset];
			length.bytes = 1;
		}

		return true;
	}
	
	/**
	 * The function takes a DER R||S signature and returns a RAW R||S signature
	 * 
	 * @param signature
	 * @return R||S or null 
	 */
	public static final byte[] toOctetString(byte[] signature, int offset, int length, boolean align32)
	{
		// signature prefix: a TAG (0x30)
		int seqTypeOffset = offset;
		if(signature[seqTypeOffset] != 0x30)
			return null;
		// interpret DER format of record length
		int seqSizeOffset = seqTypeOffset + 1;
		BerLength seqLength = new BerLength();
		if(berLength(signature, seqSizeOffset, seqLength) == false)
			return null;
		
		// Content starts right after the length field, e.g. 30 44 gives content at offset + 2 with
		// 68 bytes.
		int seqValueOffset = seqSizeOffset + seqLength.bytes;
		int seqValueSize = seqLength.size;
		
		// The whole sequence must lie inside the array before any element is read.
		if (signature.length < seqValueOffset + seqValueSize)
			return null;
		
		// R value TAG
		int rTypeOffset = seqValueOffset;
		// 0x02 is the DER INTEGER tag; R must come first.
		if(signature[rTypeOffset] != 0x02)
			return null;
		
		// R value length & value encoding (DER)
		int rSizeOffset = rTypeOffset + 1;
		BerLength rLength = new BerLength();
		if(berLength(signature, rSizeOffset, rLength) == false)
			return null;
		
		int rValueOffset = rSizeOffset + rLength.bytes;
		int rValueSize = rLength.size;
		
		// R must end inside the sequence content.
		if ((seqValueOffset + seqValueSize) < (rValueOffset + rValueSize))
			return null;

		// S value TAG
		int sTypeOffset = rValueOffset + rValueSize;
		// S starts directly after R's value bytes.
		if(signature[sTypeOffset] != 0x02)
			return null;
		
		// S value length & value encoding (DER)
		int sSizeOffset = sTypeOffset + 1;
		BerLength sLength = new BerLength();
		if(berLength(signature, sSizeOffset, sLength) == false)
			return null;
		
		int sValueOffset = sSizeOffset + sLength.bytes;
		int sValueSize = sLength.size;
		
		// S must also end inside the sequence content.
		if ((seqValueOffset + seqValueSize) < (sValueOffset + sValueSize))
			return null;

		// check r & s sizes (allow 0x00 prefix)
		if((rValueSize > (length/2)+1) || (sValueSize> (length/2)+1))
			return null;

		// prepare new signature
		byte[] octetString = new byte[length];
		
		// R is right-aligned in the first length/2 bytes of the output, with zeros in front. With
		// length 64 and a 33-byte R starting 0x00, dstStart is -1; skipping the sign byte makes it
		// 0 and size 32.
		int size = rValueSize;
		int srcStart = rValueOffset;
		int dstStart = (length/2)-rValueSize;
		
		// 0x00 prefix present (avoid negative integers)
		if (signature[rValueOffset] == 0x00)
		{
			srcStart++;
			dstStart++;
			size--;
		}

		// copy R 
		System.arraycopy(signature, srcStart, octetString, dstStart, size);
		
		srcStart = sValueOffset;
		size = sValueSize;
		// S is right-aligned to the end of the output, the same way R is aligned to the middle.
		dstStart = length-sValueSize;
		
		// 0x00 prefix present (avoid negative integers)
		if (signature[sValueOffset] == 0x0)
		{
			srcStart++;
			dstStart++;
			size--;
		}
		// copy S
		System.arraycopy(signature, srcStart, octetString, dstStart, size);
			
		return octetString;
	}

	/**
	 * The function takes a DER R||S signature and returns a RAW R||S signature
	 * 
	 * @param signature
	 * @return R||S or null 
	 */
	public static final byte[] toOctetString(byte[] signature, boolean align32)
	{
		return toOctetString(signature, 0, signature.length, align32);
	}
	
	/**
	 * The function takes a DER R||S signature and returns a RAW R||S signature in Big Endian
	 * 
	 * @param signature
	 * @return R||S or null 
	 */
	public static final byte[] toBigEndianOctetString(byte[] signature, int offset, int length, boolean align32)
	{
		return toOctetString(signature, offset, length, align32);
	}

	/**
	 * The function takes a DER R||S signature and returns a RAW BE R||S signature
	 * 
	 * @param signature
	 * @return R||S or null 
	 */
	public static final byte[] toBigEndianOctetString(byte[] signature, boolean align32)
	{
		return toOctetString(signature, 0, signature.length, align32);
	}
	
	/**
	 * The function takes a DER R||S signature and returns a RAW R||S signature
	 * with each value in Little Endian
	 * 
	 * @param signature
	 * @return R||S in Little Endian or null
	 */
	public static final byte[] toLittleEndianOctetString(byte[] signature, int offset, int length, boolean align32)
	{
		byte[] octetString = toOctetString(signature, offset, length, align32);

		if(octetString != null)
		{
			// Each half of the output is reversed separately, so R and S keep their positions.
			int rsSize = length/2;
			byte swap;
	
			for(int i=0; i< (rsSize/2); i++)
			{
				swap = octetString[i];
				octetString[i] = octetString[(rsSize)-i-1];
				octetString[(rsSize)-i-1] = swap;
	
				swap = octetString[(rsSize)+i];
				octetString[(rsSize)+i] = octetString[length-i-1];
				octetString[length-i-1] = swap;
			}
		}
		
		return octetString;
	}

	/**
	 * The function takes a DER R||S signature and returns a RAW R||S signature
	 * with each value in Little Endian
	 * 
	 * @param signature
	 * @return R||S in Little Endian or null
	 */
	public static final byte[] toLittleEndianOctetString(byte[] signature, boolean align32)
	{
		return toLittleEndianOctetString(signature, 0, signature.length, align32);
	}
	
	/**
	 * The function takes a RAW R||S signature and returns a DER signature
	 * 
	 * @param signature
	 * @param align32
	 * @return DER signature or null
	 */
	public static final byte[] toSequence(byte[] signature, int offset, int length, boolean align32) {

		ByteArrayOutputStream sequence = new ByteArrayOutputStream();

		if (signature == null)
			return null;

		int int1Offset;
		// Leading zero bytes of R are skipped so the INTEGER is minimal.
		for (int1Offset = 0; signature[offset + int1Offset] == 0x00; int1Offset++)
			;
		int int1Size = (length / 2) - int1Offset;
		// A set top bit would read as negative in DER, so one extra byte is reserved for a 0x00
		// prefix; e.g. a 32-byte R starting 0x80 becomes 33 bytes.
		if ((signature[offset + int1Offset] & 0x80) == 0x80)
			int1Size++;

		int int2Offset;
		// S starts at the midpoint of the raw input.
		for (int2Offset = (length / 2); signature[offset + int2Offset] == 0x00; int2Offset++)
			;
		int int2Size = length - int2Offset;
		if ((signature[offset + int2Offset] & 0x80) == 0x80)
			int2Size++;

		int int1SizeLen, int2SizeLen;
		// Size of the DER length field: 1 byte up to 127, then 0x81 to 0x84 plus 1 to 4 bytes.
		if (int1Size > 0x00FFFFFF)
			int1SizeLen = 5;
		else if (int1Size > 0x0000FFFF)
			int1SizeLen = 4;
		else if (int1Size > 0x000000FF)
			int1SizeLen = 3;
		else if (int1Size > 0x0000007F)
			int1SizeLen = 2;
		else
			int1SizeLen = 1;

		if (int2Size > 0x00FFFFFF)
			int2SizeLen = 5;
		else if (int2Size > 0x0000FFFF)
			int2SizeLen = 4;
		else if (int2Size > 0x000000FF)
			int2SizeLen = 3;
		else if (int2Size > 0x0000007F)
			int2SizeLen = 2;
		else
			int2SizeLen = 1;

		// Two tags, two length fields and two values. For P-256 with both top bits set: 1 + 1 + 33
		// + 1 + 1 + 33 = 70, written in short form.
		int seqSize = 1 + int1SizeLen + int1Size + 1 + int2SizeLen + int2Size;

		// SEQUENCE TAG
		sequence.write(0x30);
		// Long form: 0x80 plus the count of length bytes, then the length big-endian, matching
		// what berLength reads.
		if (seqSize > 0x00FFFFFF) {
			sequence.write(0x84);
			sequence.write((seqSize >> 24) & 0xFF);
			sequence.write((seqSize >> 16) & 0xFF);
			sequence.write((seqSize >> 8) & 0xFF);
			sequence.write(seqSize & 0xFF);
		} else if (seqSize > 0x0000FFFF) {
			sequence.write(0x83);
			sequence.write((seqSize >> 16) & 0xFF);
			sequence.write((seqSize >> 8) & 0xFF);
			sequence.write(seqSize & 0xFF);
		} else if (seqSize > 0x000000FF) {
			sequence.write(0x82);
			sequence.write((seqSize >> 8) & 0xFF);
			sequence.write(seqSize & 0xFF);
		} else if (seqSize > 0x0000007F) {
			sequence.write(0x81);
			sequence.write(seqSize);
		} else
			sequence.write(seqSize);

		// INT-1
		// INTEGER TAG
		sequence.write(0x02);

		if (int1Size > 0x00FFFFFF) {
			sequence.write(0x84);
			sequence.write((int1Size >> 24) & 0xFF);
			sequence.write((int1Size >> 16) & 0xFF);
			sequence.write((int1Size >> 8) & 0xFF);
			sequence.write(int1Size & 0xFF);
		} else if (int1Size > 0x0000FFFF) {
			sequence.write(0x83);
			sequence.write((int1Size >> 16) & 0xFF);
			sequence.write((int1Size >> 8) & 0xFF);
			sequence.write(int1Size & 0xFF);
		} else if (int1Size > 0x000000FF) {
			sequence.write(0x82);
			sequence.write((int1Size >> 8) & 0xFF);
			sequence.write(int1Size & 0xFF);
		} else if (int1Size > 0x0000007F) {
			sequence.write(0x81);
			sequence.write(int1Size);
		} else
			sequence.write(int1Size);

		// The sign byte was counted in int1Size; it is decremented so only the original bytes are
		// copied.
		if ((signature[offset + int1Offset] & 0x80) == 0x80) {
			sequence.write(0x00);
			int1Size--;
		}

		sequence.write(signature, offset + int1Offset, int1Size);

		// TAG-INT-2
		sequence.write(0x02);

		if (int2Size > 0x00FFFFFF) {
			sequence.write(0x84);
			sequence.write((int2Size >> 24) & 0xFF);
			sequence.write((int2Size >> 16) & 0xFF);
			sequence.write((int2Size >> 8) & 0xFF);
			sequence.write(int2Size & 0xFF);
		} else if (int2Size > 0x0000FFFF) {
			sequence.write(0x83);
			sequence.write((int2Size >> 16) & 0xFF);
			sequence.write((int2Size >> 8) & 0xFF);
			sequence.write(int2Size & 0xFF);
		} else if (int2Size > 0x000000FF) {
			sequence.write(0x82);
			sequence.write((int2Size >> 8) & 0xFF);
			sequence.write(int2Size & 0xFF);
		} else if (int2Size > 0x0000007F) {
			sequence.write(0x81);
			sequence.write(int2Size);
		} else
			sequence.write(int2Size);

		// Same sign prefix handling for S as for R.
		if ((signature[offset + int2Offset] & 0x80) == 0x80) {
			sequence.write(0x00);
			int2Size--;
		}

		sequence.write(signature, offset + int2Offset, int2Size);

		return sequence.toByteArray();
	}

	/**
	 * The function takes a RAW R||S signature and returns a DER signature
	 * 
	 * @param signature
	 * @param align32
	 * @return DER signature or null
	 */
	public static final byte[] toSequence(byte[] signature, boolean align32)
	{
		return toSequence(signature, 0, signature.length, align32);
	}
	
	/**
	 * The function takes a RAW BE R||S signature and returns a DER signature
	 * 
	 * @param signature
	 * @return DER signature or null
	 */
	public static final byte[] toBigEndianSequence(byte[] signature, int offset, int length, boolean align32)
	{
		return toSequence(signature, offset, length, align32);
	}
	
	/**
	 * The function takes a RAW BE R||S signature and returns a DER signature
	 * 
	 * @param signature
	 * @return DER signature or null
	 */
	public static final byte[] toBigEndianSequence(byte[] signature, boolean align32)
	{
		return toSequence(signature, align32);
	}
	
	/**
	 * The function takes a RAW R||S signature with each value in Little Endian
	 * and returns a DER signature
	 * 
	 * @param signature
	 * @return DER signature or null
	 */
	public static final byte[] toLittleEndianSequence(byte[] signature, int offset, int length, boolean align32) {
		byte[] sig = null;

		if (signature != null) {
			// Swaps are done on a copy, so the caller's array is untouched.
			sig = Arrays.copyOfRange(signature, offset, offset + length);

			int rsSize = sig.length / 2;
			byte swap;

			for (int i = 0; i < (rsSize / 2); i++) {
				swap = sig[i];
				sig[i] = sig[(rsSize) - i - 1];
				sig[(rsSize) - i - 1] = swap;

				swap = sig[(rsSize) + i];
				sig[(rsSize) + i] = sig[sig.length - i - 1];
				sig[sig.length - i - 1] = swap;
			}
		}

		// The copy starts at index 0, so the offset is already applied.
		return toSequence(sig, align32);
	}

	/**
	 * The function takes a RAW R||S signature with each value in Little Endian
	 * and returns a DER signature
	 * 
	 * @param signature
	 * @return DER signature or null
	 */
	public static final byte[] toLittleEndianSequence(byte[] signature, boolean align32) {
		return toLittleEndianSequence(signature, 0, signature.length, align32);
	}
}
