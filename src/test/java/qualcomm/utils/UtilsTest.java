/*
 * Tests GsonHex's hex and number conversions, conversion between raw and DER ECDSA signatures, the
 * CRC16 result over split input, and the nonce matching of RandomNumberGenerator. Hex strings may
 * omit "0x" and use either case of digits. An odd digit count or an upper-case "0X" is rejected,
 * and hex integers wrap to two's complement, so 0xffffffff reads as -1.
 */
package qualcomm.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParseException;

class UtilsTest {

	@Test
	void gsonHexRules() {
		assertArrayEquals(new byte[] { 1, (byte) 0xff }, GsonHex.gson.fromJson("\"0x01ff\"", byte[].class));
		assertArrayEquals(new byte[] { 1, (byte) 0xff }, GsonHex.gson.fromJson("\"01FF\"", byte[].class));
		assertEquals("\"0x01ff\"", GsonHex.gson.toJson(new byte[] { 1, (byte) 0xff }));
		assertThrows(JsonParseException.class, () -> GsonHex.gson.fromJson("\"0x123\"", byte[].class));
		assertThrows(JsonParseException.class, () -> GsonHex.gson.fromJson("\"0X12\"", byte[].class));
		assertEquals(-1, GsonHex.gson.fromJson("\"0xffffffff\"", int.class));
		assertEquals(12, GsonHex.gson.fromJson("12", int.class));
		assertEquals(-12, GsonHex.gson.fromJson("\"-12\"", Integer.class));
		assertEquals((short) -1, GsonHex.gson.fromJson("\"0xffff\"", short.class));
		assertEquals(-1L, GsonHex.gson.fromJson("\"0xffffffffffffffff\"", long.class));
		assertEquals("\"0x5\"", GsonHex.gson.toJson(5));
		SecretKey key = new SecretKeySpec(new byte[] { 1, 2, 3, 4 }, "AES");
		assertArrayEquals(key.getEncoded(), GsonHex.gson.fromJson(GsonHex.gson.toJson(key), SecretKey.class).getEncoded());
	}

	@Test
	void rawEcdsaSignatureRoundTrip() {
		// R has its top bit set (DER needs a 0x00 sign byte); S has two leading zero bytes.
		byte[] raw = new byte[64];
		// R is 32 bytes with its top bit set, and S is bytes 34..63, with bytes 32 and 33 left
		// zero.
		Arrays.fill(raw, 0, 32, (byte) 0x11);
		raw[0] = (byte) 0x80;
		Arrays.fill(raw, 34, 64, (byte) 0x22);
		byte[] der = RawECDSASignature.toSequence(raw, true);
		assertEquals(0x30, der[0]);
		assertEquals(der.length - 2, der[1]);
		// The R integer has length 33 because a 0x00 sign byte is added in front. Its tag sits at
		// index 2, so S's tag sits at 4 + 33 = 37.
		assertArrayEquals(new byte[] { 0x02, 33, 0, (byte) 0x80 }, Arrays.copyOfRange(der, 2, 6));
		assertArrayEquals(new byte[] { 0x02, 30, 0x22 }, Arrays.copyOfRange(der, 37, 40));
		// Asking for 64 output bytes restores the two leading zero bytes of S that DER dropped.
		assertArrayEquals(raw, RawECDSASignature.toOctetString(der, 0, 64, true));
		byte[] notSequence = der.clone();
		notSequence[0] = 0x31;
		// Any first byte other than the SEQUENCE tag 0x30 gives null.
		assertNull(RawECDSASignature.toOctetString(notSequence, 0, 64, true));
	}

	@Test
	void crc16CheckValue() {
		CRC16 crc = new CRC16();
		assertEquals(0x29B1, crc.update("123456789".getBytes(StandardCharsets.US_ASCII)) & 0xffff);
		crc.reset();
		crc.update("12345".getBytes(StandardCharsets.US_ASCII));
		// After reset, feeding the input in two calls gives the same value as one call.
		assertEquals(0x29B1, crc.update("6789".getBytes(StandardCharsets.US_ASCII)) & 0xffff);
	}

	@Test
	void nonceMatchesOnce() {
		RandomNumberGenerator rng = new RandomNumberGenerator("RNG");
		Tracer tracer = Tracer.getTracer();
		rng.addTracer(tracer);
		// No nonce has been generated yet, so nothing matches.
		assertFalse(rng.isEqualNonce(new byte[32], 0, 32));
		assertTrue(rng.genNonce());
		byte[] data = new byte[40];
		System.arraycopy(rng.getNonce(), 0, data, 8, 32);
		assertFalse(rng.isEqualNonce(data, 0, 32));
		// A wrong offset and a length one byte short are both refused.
		assertFalse(rng.isEqualNonce(data, 8, 31));
		assertTrue(rng.isEqualNonce(data, 8, 32));
		// After one successful match, the same data no longer matches, and the tracer records the
		// refusal.
		assertFalse(rng.isEqualNonce(data, 8, 32));
		assertTrue(tracer.getTrace().endsWith("RNG: NONCE_VALID = FALSE\n"));
	}
}
