package qualcomm.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Utility class to support importing/exporting PublicKey objects as
 * octet strings (RAW ECDSA keys)
 * 
 * The convention used:
 * 
 * Big Endian (BE): X,Y coordinates presented on ascending address order
 * Little Endian (LE): X,Y coordinates byte-swapped and presented on descending
 * address order
 * 
 * 
 */
public class RawECDSAPublicKey {

	// used in EC operations
	private static final transient BouncyCastleProvider provider = new BouncyCastleProvider();

	/**
	 * The function takes a PublicKey and returns either the RAW X||Y byte array
	 * (32bit Aligned optionally)
	 * 
	 * @param key
	 * @param align32
	 * @return X||Y or null
	 */
	public static final byte[] toOctetString(PublicKey key, boolean align32) {
		// getEncoded() yields an X.509 SubjectPublicKeyInfo, whose bit string holds the
		// SEC1-encoded curve point.
		SubjectPublicKeyInfo pubKeyInfo = SubjectPublicKeyInfo.getInstance(key.getEncoded());
		byte[] asnKey = pubKeyInfo.getPublicKeyData().getBytes();

		// 0x04 marks an uncompressed point followed by X||Y; compressed or other encodings return
		// null.
		if (asnKey == null || asnKey[0] != 4)
			return null;

		// Byte count of X||Y without the 0x04 prefix, e.g. 64 for P-256, 96 for P-384, 132 for
		// P-521.
		int keyLength = asnKey.length - 1;

		// Only coordinates whose size is not a multiple of 4 are padded: a P-521 coordinate is 66
		// bytes, 66 % 4 = 2, so each gets 2 leading zeros and the result is 136 bytes.
		if (align32 && ((keyLength / 2) % 4) != 0) {

			try {
				ByteArrayOutputStream paddedKey = new ByteArrayOutputStream();

				// X

				for (int i = 0; i < (4 - ((keyLength / 2) % 4)); i++)
					paddedKey.write(0);

				paddedKey.write(Arrays.copyOfRange(asnKey, 1, 1 + (keyLength / 2)));
				// Y

				for (int i = 0; i < (4 - ((keyLength / 2) % 4)); i++)
					paddedKey.write(0);

				paddedKey.write(Arrays.copyOfRange(asnKey, 1 + (keyLength / 2), asnKey.length));

				return paddedKey.toByteArray();
			} catch (IOException e) {
				return null;
			}
		} else
			return Arrays.copyOfRange(asnKey, 1, asnKey.length);
	}

	/**
	 * The function takes a PublicKey and returns either RAW X||Y in Big Endian
	 * (32bit Aligned optionally)
	 * 
	 * @param key
	 * @param align32
	 * @return X||Y or null
	 */
	public static final byte[] toBigEndianOctetString(PublicKey key, boolean align32) {
		return toOctetString(key, align32);
	}

	/**
	 * The function takes a key and returns the RAW X||Y with each coordinate in
	 * Little Endian (32bit Aligned optionally)
	 * 
	 * @param key
	 * @param align32
	 * @return X||Y Little Endian or null
	 */
	public static final byte[] toLittleEndianOctetString(PublicKey key, boolean align32) {
		byte[] octetString = toOctetString(key, align32);

		if (octetString != null) {
			int rsSize = octetString.length / 2;
			byte swap;

			// Reverses each half in place. For 64 bytes, bytes 0..15 swap with 31..16 and 32..47
			// with 63..48; padding zeros of an aligned key end up trailing each coordinate.
			for (int i = 0; i < (rsSize / 2); i++) {
				swap = octetString[i];
				octetString[i] = octetString[(rsSize) - i - 1];
				octetString[(rsSize) - i - 1] = swap;

				swap = octetString[(rsSize) + i];
				octetString[(rsSize) + i] = octetString[octetString.length - i - 1];
				octetString[octetString.length - i - 1] = swap;
			}
		}

		return octetString;
	}

	public static final PublicKey toKey(byte[] key, int offset, int length) {

		if (key == null)
			return null;

		if (key.length < (offset + length))
			return null;

		String ecAlg = null;

		// The total length selects the curve: 64 means 32-byte coordinates (P-256), 96 means
		// P-384, and 132 or 136 means unpadded or 32-bit aligned P-521.
		switch (length) {
		case 64:
			ecAlg = "P-256";
			break;
		case 96:
			ecAlg = "P-384";
			break;
		case 132:
		case 136:
			ecAlg = "P-521";
			break;

		default:
			return null;
		}

		ECParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec(ecAlg);

		try {
			// remove zero padding, if present
			BigInteger x = new BigInteger(1, Arrays.copyOfRange(key, offset, offset + (length / 2)));
			// remove zero padding, if present
			BigInteger y = new BigInteger(1, Arrays.copyOfRange(key, offset + (length / 2), offset + length));

			ECPoint ecPoint = ecSpec.getCurve().createPoint(x, y);

			ECPublicKeySpec keySpec = new ECPublicKeySpec(ecPoint, ecSpec);

			KeyFactory keyFactory = KeyFactory.getInstance("EC", provider);

			return keyFactory.generatePublic(keySpec);
		} catch (IllegalArgumentException | InvalidKeySpecException | NoSuchAlgorithmException e) {
			// Any failure while building the point or the key is reported as null rather than
			// thrown.
			return null;
		}
	}

	public static final PublicKey toKey(byte[] key) {
		return toKey(key, 0, key.length);
	}

	/**
	 * The function takes a byte array X||Y in Big Endian and returns a PublicKey
	 * 
	 * @param key
	 * @return PublicKey
	 */
	public static final PublicKey toBigEndianKey(byte[] key, int offset, int length) {
		return toKey(key, offset, length);
	}

	/**
	 * The function takes a byte array X||Y in Big Endian and returns a PublicKey
	 * 
	 * @param key
	 * @return PublicKey
	 */
	public static final PublicKey toBigEndianKey(byte[] key) {
		return toKey(key);
	}

	/**
	 * The function takes a byte array X||Y with each coordinate in Little Endian
	 * and returns a PublicKey
	 * 
	 * @param key
	 * @return PublicKey
	 */
	public static final PublicKey toLittleEndianKey(byte[] key, int offset, int length) {
		byte[] leKey = null;

		if (key != null) {
			// Works on a copy, so the caller's array is left unchanged by the byte swaps.
			leKey = Arrays.copyOfRange(key, offset, offset + length);
			int xySize = leKey.length / 2;
			byte swap;

			for (int i = 0; i < (xySize / 2); i++) {
				swap = leKey[i];
				leKey[i] = leKey[(xySize) - i - 1];
				leKey[(xySize) - i - 1] = swap;

				swap = leKey[(xySize) + i];
				leKey[(xySize) + i] = leKey[leKey.length - i - 1];
				leKey[leKey.length - i - 1] = swap;
			}
		}

		return toKey(leKey);
	}

	/**
	 * The function takes a byte array X||Y with each coordinate in Little Endian
	 * and returns a PublicKey
	 * 
	 * @param key
	 * @return PublicKey
	 */
	public static final PublicKey toLittleEndianKey(byte[] key) {
		return toLittleEndianKey(key, 0, key.length);
	}

}
