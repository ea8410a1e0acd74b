/*
 * Runs the certificate and boot-manifest programs through their _main entry points, which return 0
 * on success and 1 on failure. A temp directory shared by the whole class receives two fresh
 * secp521r1 key pairs. @BeforeAll signs the example entitlement certificate once with the first
 * pair. Later tests feed that signed oem.bin to the manifest program, so every test depends on
 * that set-up having run first.
 */
package entry;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qualcomm.tme.BootManifest;
import qualcomm.tme.BootManifestHashTable;
import qualcomm.tme.EntitlementCertificate;
import qualcomm.tme.ServiceLevelCommand;
import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.utils.ByteArray;
import qualcomm.utils.PemUtils;

/** Runs both programs the way their launchers do, on the README's example inputs. */
class ProgramsTest {
	/**
	 * Relative paths, so the tests must run with the project root as the working directory.
	 */
	static final String EX = "examples/";
	static final String APP = EX + "app_image_descriptor.json";
	static final String BTSS = EX + "btss_image_descriptor.json";
	static final String SLC = EX + "service_level_command.json";

	@TempDir
	static Path dir;
	static String priv, pub, priv2, pub2, signedCert;

	static String at(String name) {
		return dir.resolve(name).toString();
	}

	/**
	 * Writes a "PRIVATE KEY" block holding the PKCS#8 encoding and a "PUBLIC KEY" block holding
	 * the X.509 encoding, the two forms PemUtils reads back.
	 */
	static void writeKeyPair(String privFile, String pubFile) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec("secp521r1"));
		KeyPair kp = gen.generateKeyPair();
		try (PemWriter w = new PemWriter(Files.newBufferedWriter(Path.of(privFile)))) {
			w.writeObject(new PemObject("PRIVATE KEY", kp.getPrivate().getEncoded()));
		}
		try (PemWriter w = new PemWriter(Files.newBufferedWriter(Path.of(pubFile)))) {
			w.writeObject(new PemObject("PUBLIC KEY", kp.getPublic().getEncoded()));
		}
	}

	static int cert(String... args) throws Exception {
		return GenerateEntitlementCertificate._main(args);
	}

	/**
	 * Fixed options come first and the descriptor paths are appended after --IDESC, so that option
	 * is always last and takes the rest of the arguments. The log goes to out + ".log", which the
	 * failure tests read.
	 */
	static int manifest(String privFile, String pubFile, String certFile, String out, String... idesc) throws Exception {
		String[] args = { "--privkey", privFile, "--pubkey", pubFile, "-c", certFile, "--cmdFile", SLC,
				"-o", at(out), "-l", at(out + ".log"), "--IDESC" };
		String[] all = new String[args.length + idesc.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(idesc, 0, all, args.length, idesc.length);
		return GenerateBootManifest._main(all);
	}

	/** A descriptor like the app example, under another SWID. */
	static String descriptorWithSwid(String swid) throws IOException {
		Path p = dir.resolve(swid + ".json");
		// Plain text replacement of the SWID name in the app example, so everything else in the
		// descriptor stays identical.
		Files.writeString(p, Files.readString(Path.of(APP)).replace("APP_SS_SWID", swid));
		return p.toString();
	}

	/** The hash table that follows the signed request in a manifest's .bin. */
	static BootManifestHashTable hashTableOf(String out) throws IOException {
		byte[] bin = Files.readAllBytes(dir.resolve(out + ".bin"));
		// The 16-bit little-endian value at byte 6 is masked to stay unsigned. The request starts
		// at byte 4 and spans 4 plus that value, so the table begins at 8 plus it. For example, a
		// value of 300 gives request bytes 4..307 and a table at 308.
		return new BootManifestHashTable(bin, 8 + (ByteArray.littleEndianToShort(bin, 6) & 0xffff));
	}

	@BeforeAll
	static void signCertificate() throws Exception {
		priv = at("priv.pem");
		pub = at("pub.pem");
		priv2 = at("priv2.pem");
		pub2 = at("pub2.pem");
		writeKeyPair(priv, pub);
		writeKeyPair(priv2, pub2);
		// "-o oem" yields oem.bin, oem.hex and oem.json; the first signs the certificate and the
		// last is reused as already-signed input.
		assertEquals(0, cert("--privkey", priv, "--pubkey", pub, "-c", EX + "entitlement_certificate.json",
				"-o", at("oem"), "-l", at("oem.log")));
		signedCert = at("oem.bin");
	}

	@Test
	void signsUnsignedCertificate() throws Exception {
		for (String ext : new String[] { ".bin", ".hex", ".json" }) {
			assertTrue(Files.exists(dir.resolve("oem" + ext)), ext);
		}
		EntitlementCertificate cert = EntitlementCertificate.create(signedCert);
		// verify needs the signer's public key registered under the OEM root key id.
		cert.addPubKey(TME_TAGS.KEY_ID.OEM_ENTITLEMENT_ROOT_KID, PemUtils.readPublicKeyFromFile(pub, "EC", null));
		assertTrue(cert.verify());
	}

	@Test
	void showsSignedCertificateAndWritesNothing() throws Exception {
		// The key arguments name no file, yet the run returns 0 and writes no output for the
		// already-signed JSON.
		assertEquals(0, cert("--privkey", "none", "--pubkey", "none", "-c", at("oem.json"), "-o", at("shown"),
				"-l", at("shown.log")));
		assertFalse(Files.exists(dir.resolve("shown.bin")));
		assertFalse(Files.exists(dir.resolve("shown.json")));
	}

	@Test
	void buildsBootManifest() throws Exception {
		// The descriptors are given as APP then BTSS, and the table keeps that order.
		assertEquals(0, manifest(priv, pub, signedCert, "bm", APP, BTSS));
		for (String name : new String[] { "bm", "bm-idesc" }) {
			for (String ext : new String[] { ".bin", ".hex", ".json" }) {
				assertTrue(Files.exists(dir.resolve(name + ext)), name + ext);
			}
		}
		byte[] bin = Files.readAllBytes(dir.resolve("bm.bin"));
		int requestLength = 4 + (ByteArray.littleEndianToShort(bin, 6) & 0xffff);
		// The request is read from byte 4 with the same masked length that hashTableOf uses.
		ServiceLevelCommand request = new ServiceLevelCommand(bin, 4, requestLength);
		assertTrue(request.verify());
		BootManifestHashTable table = hashTableOf("bm");
		assertEquals(2, table.length());
		assertEquals(TME_TAGS.SOFTWARE_COMPONENT_ID.APP_SS_SWID, table.swids(0));
		assertEquals(TME_TAGS.SOFTWARE_COMPONENT_ID.BTSS_SWID, table.swids(1));
		// the saved JSON manifest, restored, gives the same bytes again
		assertArrayEquals(bin, BootManifest.create(at("bm.json")).generate());
	}

	@Test
	void logsToFileAtTheGivenLevel() throws Exception {
		assertEquals(0, cert("--privkey", priv, "--pubkey", pub, "-c", signedCert, "--logLevel", "INFO", "-l", at("info.log")));
		// Without --logLevel, the same info messages leave the file empty.
		assertEquals(0, cert("--privkey", priv, "--pubkey", pub, "-c", signedCert, "-l", at("warn.log")));
		String info = Files.readString(dir.resolve("info.log"));
		assertTrue(info.contains("Using Entitlement Certificate file: " + signedCert), info);
		assertTrue(info.contains("Cert is already signed"));
		assertEquals("", Files.readString(dir.resolve("warn.log")));
		// OFF also silences errors: a bad key file is not reported.
		assertEquals(1, cert("--privkey", at("missing.pem"), "--pubkey", pub, "-c", EX + "entitlement_certificate.json",
				"--logLevel", "OFF", "-l", at("off.log")));
		// The run fails with exit code 1, yet even its error is not logged.
		assertEquals("", Files.readString(dir.resolve("off.log")));
	}

	@Test
	void failsOnBadInput() throws Exception {
		// missing required option
		assertEquals(1, cert("--privkey", priv, "--pubkey", pub));
		// The cmd file, the output and the descriptors are missing.
		assertEquals(1, GenerateBootManifest._main(new String[] { "--privkey", priv, "--pubkey", pub, "-c", signedCert }));
		// key file that does not exist, logged
		assertEquals(1, cert("--privkey", at("missing.pem"), "--pubkey", pub, "-c", EX + "entitlement_certificate.json",
				"-l", at("missing.log")));
		// The exact text written to the log is checked, so rewording the message breaks this test.
		assertTrue(Files.readString(dir.resolve("missing.log")).contains("Unable to read private key from"));
		// a certificate that is not signed
		assertEquals(1, manifest(priv, pub, EX + "entitlement_certificate.json", "unsigned", APP));
		// a SWID outside the allowed list
		assertEquals(1, manifest(priv, pub, signedCert, "badswid", APP, descriptorWithSwid("MDM_SS_SWID")));
		// A rejected SWID stops the run before any output is written.
		assertFalse(Files.exists(dir.resolve("badswid.bin")));
		// a key pair that does not match the public key in the certificate
		assertEquals(1, manifest(priv2, pub2, signedCert, "mismatch", APP));
	}

	@Test
	void dropsHashTableDescriptor() throws Exception {
		// The hash-table descriptor sits between APP and BTSS; it is logged and skipped, so BTSS
		// moves up to index 1.
		assertEquals(0, manifest(priv, pub, signedCert, "dropped", APP,
				descriptorWithSwid("OEM_BOOT_MANIF_HASH_TBL_SWID"), BTSS));
		assertTrue(Files.readString(dir.resolve("dropped.log")).contains("Found BMHT ImageDescriptor"));
		BootManifestHashTable table = hashTableOf("dropped");
		assertEquals(2, table.length());
		assertEquals(TME_TAGS.SOFTWARE_COMPONENT_ID.BTSS_SWID, table.swids(1));
	}
}
