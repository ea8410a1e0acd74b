/*
 * Both readers open the file, take the content of its first PEM block and hand it to a KeyFactory
 * for the named algorithm, built on the static Bouncy Castle provider: private keys go through a
 * PKCS#8 spec, public keys through an X.509 spec. The block's type label is not checked.
 */
package qualcomm.utils;

import java.io.FileReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Reads keys from PEM files as openssl writes them: "PRIVATE KEY" (PKCS#8) and "PUBLIC KEY"
 * (X.509 SubjectPublicKeyInfo). Any failure is logged and gives null.
 */
public class PemUtils {
	/**
	 * One provider instance serves both readers and is passed straight to KeyFactory.getInstance,
	 * so nothing has to be registered with Security first.
	 */
	private static final BouncyCastleProvider provider = new BouncyCastleProvider();

	public static PrivateKey readPrivateKeyFromFile(String file, String algorithm, Logger logger) {
		try (PemReader reader = new PemReader(new FileReader(file))) {
			// readPemObject returns null when the file holds no PEM block, and the getContent call
			// then throws; the catch below turns that into a null result.
			byte[] content = reader.readPemObject().getContent();
			return KeyFactory.getInstance(algorithm, provider).generatePrivate(new PKCS8EncodedKeySpec(content));
		} catch (Exception e) {
			// A null logger makes failures silent; the tests pass null when they only need the
			// key.
			if (logger != null) {
				logger.error(e.getMessage());
				logger.error("Unable to read PEM private key file: \"" + file + "\"");
			}
		}
		return null;
	}

	public static PublicKey readPublicKeyFromFile(String file, String algorithm, Logger logger) {
		try (PemReader reader = new PemReader(new FileReader(file))) {
			byte[] content = reader.readPemObject().getContent();
			return KeyFactory.getInstance(algorithm, provider).generatePublic(new X509EncodedKeySpec(content));
		} catch (Exception e) {
			if (logger != null) {
				logger.error(e.getMessage());
				logger.error("Unable to read PEM public key file: \"" + file + "\"");
			}
		}
		return null;
	}
}
