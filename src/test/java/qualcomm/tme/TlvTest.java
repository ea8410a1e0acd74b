/*
 * Builds the binary structures in memory and checks that generate and parse agree. @BeforeAll
 * loads the example certificate, embeds a fresh P-521 public key in it and signs it with the
 * matching private key. The tests then reuse that certificate and two example descriptors. Each
 * test generates bytes, parses them back and compares the bytes byte for byte. assertParses adds
 * the negative cases: a changed tag and, where the parser checks for it, trailing bytes.
 */
package qualcomm.tme;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.utils.RawECDSAPublicKey;

/** Binary forms: parse reads back what generate wrote, and refuses a wrong tag or trailing bytes. */
class TlvTest {
	static KeyPair keys, otherKeys;
	static EntitlementCertificate cert;
	static ImageDescriptor app, btss;

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec("secp521r1"));
		return gen.generateKeyPair();
	}

	@BeforeAll
	static void signCertificate() throws Exception {
		keys = keyPair();
		otherKeys = keyPair();
		cert = EntitlementCertificate.create("examples/entitlement_certificate.json");
		// The private key is registered under the same key id that verification later uses for the
		// public key.
		cert.addPriKey(TME_TAGS.KEY_ID.OEM_ENTITLEMENT_ROOT_KID, keys.getPrivate());
		EntitlementCertificate.entitlementsMap.publicKeyMap key = new EntitlementCertificate.entitlementsMap.publicKeyMap();
		key.CurveIdentifier = TME_TAGS.CURVE_ID.P_521;
		// The curve id P_521 matches the secp521r1 key generated above.
		key.PublicKeyValue = RawECDSAPublicKey.toOctetString(keys.getPublic(), true);
		cert.Entitlements.OemRootEntitlement.PublicKey = key;
		assertTrue(cert.sign());
		app = ImageDescriptor.create("examples/app_image_descriptor.json");
		btss = ImageDescriptor.create("examples/btss_image_descriptor.json");
	}

	static byte[] withTag(byte[] bin, int tag) {
		// Clones so the caller's bytes stay intact for the next check. The tag is stored
		// little-endian, so tag 0x1234 becomes bytes 0x34 and 0x12.
		byte[] copy = bin.clone();
		copy[0] = (byte) tag;
		copy[1] = (byte) (tag >> 8);
		return copy;
	}

	/** parse accepts bin, and refuses it under another (known) tag; with trailing, also with 4 extra bytes. */
	static void assertParses(Predicate<byte[]> parse, byte[] bin, boolean refusesTrailing) {
		assertNotNull(bin);
		assertTrue(parse.test(bin));
		// SIGNATURE serves as a known tag that differs from each tested structure's own tag.
		assertFalse(parse.test(withTag(bin, TME_TAGS.TAGS.SIGNATURE.getValue())));
		if (refusesTrailing) {
			// The four zero bytes are not counted in any length field.
			assertFalse(parse.test(Arrays.copyOf(bin, bin.length + 4)));
		}
	}

	@Test
	void entitlementCertificate() {
		byte[] bin = cert.generate();
		assertParses(b -> new EntitlementCertificate().parse(b), bin, true);
		EntitlementCertificate back = new EntitlementCertificate(bin);
		assertArrayEquals(bin, back.generate());
		back.addPubKey(TME_TAGS.KEY_ID.OEM_ENTITLEMENT_ROOT_KID, keys.getPublic());
		assertTrue(back.verify());
		// Replacing the key with another pair's public key must make verify fail.
		back.addPubKey(TME_TAGS.KEY_ID.OEM_ENTITLEMENT_ROOT_KID, otherKeys.getPublic());
		assertFalse(back.verify());
	}

	@Test
	void fingerprintHashIsSha512OfEntitlements() throws Exception {
		EntitlementCertificate.entitlementsMap.hashValuesMap fingerprint = cert.genHash();
		assertEquals(TME_TAGS.HASH_ALGORITHM_ID.SHA_512, fingerprint.AlgorithmIdentifier);
		assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(cert.Entitlements.generate()), fingerprint.HashArray);
		assertTrue(cert.hash(fingerprint));
		// Flipping one bit of the hash, and separately naming SHA-256 for a SHA-512 value, must
		// each fail.
		fingerprint.HashArray[0] ^= 1;
		assertFalse(cert.hash(fingerprint));
		fingerprint.AlgorithmIdentifier = TME_TAGS.HASH_ALGORITHM_ID.SHA_256;
		assertFalse(cert.hash(fingerprint));
	}

	@Test
	void serviceLevelCommand() {
		ServiceLevelCommand cmd = ServiceLevelCommand.create("examples/service_level_command.json");
		cmd.addPriKey(keys.getPrivate());
		cmd.addEntitlementCertificate(cert);
		assertTrue(cmd.sign());
		byte[] bin = cmd.generate();
		assertParses(b -> new ServiceLevelCommand().parse(b), bin, true);
		assertTrue(new ServiceLevelCommand(bin).verify());
	}

	/** bin with 4 bytes more behind it, counted in its outer header's length. */
	static byte[] stretched(byte[] bin) {
		byte[] longer = Arrays.copyOf(bin, bin.length + 4);
		// Bytes 2 and 3 hold the little-endian outer length, and 4 is added to it. For example,
		// 0x01FE becomes 0x0202, stored as 0x02, 0x02.
		int length = (bin[2] & 0xff | (bin[3] & 0xff) << 8) + 4;
		longer[2] = (byte) length;
		longer[3] = (byte) (length >> 8);
		return longer;
	}

	@Test
	void imageDescriptor() {
		byte[] bin = app.generate();
		assertParses(b -> new ImageDescriptor().parse(b), bin, true);
		assertArrayEquals(bin, new ImageDescriptor(bin).generate());
		// a descriptor that parses field by field but holds trailing bytes is rejected as a whole
		assertFalse(new ImageDescriptor(stretched(bin)).validate());
		// the address and size fields, read one after the other as long fields
		byte[] map = app.ImageAddressSize.generate();
		Field_long address = new Field_long(map, 0);
		assertEquals(TME_TAGS.TAGS.IMAGE_ADDRESS, address.tag);
		// The second field starts at the first field's total encoded size.
		Field_long size = new Field_long(map, address.size);
		assertEquals(TME_TAGS.TAGS.IMAGE_SIZE, size.tag);
		assertEquals(app.ImageAddressSize.Size, size.value);
	}

	@Test
	void imageDescriptorArray() {
		byte[] bin = new ImageDescriptorArray(List.of(app, btss)).generate();
		// These parsers take an offset and are not held to refuse trailing bytes, hence false.
		assertParses(b -> new ImageDescriptorArray(new ImageDescriptor[0]).parse(b, 0), bin, false);
		ImageDescriptorArray back = new ImageDescriptorArray(bin);
		assertEquals(2, back.length());
		assertArrayEquals(bin, back.generate());
		// one entry holding trailing bytes
		byte[] entry = stretched(app.generate());
		byte[] withTrailing = stretched(new ImageDescriptorArray(List.of(app)).generate());
		// The outer array length is stretched by 4 to fit the stretched entry copied in at offset
		// 4. The outer framing is therefore consistent, and only the entry itself claims extra
		// bytes.
		System.arraycopy(entry, 0, withTrailing, 4, entry.length);
		assertFalse(new ImageDescriptorArray(new ImageDescriptor[0]).parse(withTrailing, 0));
	}

	@Test
	void bootManifestHashTable() throws Exception {
		BootManifestHashTable table = BootManifestHashTable.create(new ImageDescriptor[] { app, btss });
		byte[] bin = table.generate();
		assertEquals(table.size(), bin.length);
		assertParses(b -> new BootManifestHashTable(new ImageDescriptor[0]).parse(b, 0), bin, false);
		BootManifestHashTable back = new BootManifestHashTable(bin);
		assertEquals(TME_TAGS.SOFTWARE_COMPONENT_ID.BTSS_SWID, back.swids(1));
		// Each table entry is the SHA-512 of the descriptor's generated bytes.
		assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(btss.generate()), back.hashes(1));
		assertArrayEquals(bin, back.generate());
	}

	@Test
	void bootEntitlementData() {
		BootEntitlementData data = new BootEntitlementData();
		data.ChipConstraints = cert.Entitlements.OemRootEntitlement.ChipConstraints;
		data.FingerprintHash = cert.genHash();
		byte[] bin = data.generate();
		assertParses(b -> new BootEntitlementData().parse(b), bin, true);
		BootEntitlementData back = new BootEntitlementData(bin);
		// This value comes from the example certificate's chip constraints.
		assertEquals(0x5678, back.ChipConstraints.OemProductIdentifier);
		assertArrayEquals(bin, back.generate());
	}
}
