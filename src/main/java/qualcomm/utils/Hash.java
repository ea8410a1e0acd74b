package qualcomm.utils;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * Digest factory: 4 gives SHA-256, 5 SHA-384 and 6 SHA-512; any other code gives null.
 */
public class Hash {
	public static Digest createHash(int hashAlg) {
		switch (hashAlg) {
			case 4:
				return new SHA256Digest();
			case 5:
				return new SHA384Digest();
			case 6:
				return new SHA512Digest();
			default:
				return null;
		}
	}
}
