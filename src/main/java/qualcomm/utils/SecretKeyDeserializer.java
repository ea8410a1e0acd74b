/*
 * Turns a JSON object's string fields "key" and "algorithm" into a SecretKeySpec, for use by Gson
 * as a deserializer. The key text is read as hex, with or without a leading "0x", and any hex
 * decoding failure is rethrown as a JsonParseException.
 */
package qualcomm.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * SecretKey deserializer This class defines a deserializer to be used in Gson
 * in order to define HexString data formatted symmetric keys
 */
public class SecretKeyDeserializer implements JsonDeserializer<SecretKey> {

	private static final String keyName = "key";
	private static final String algorithmName = "algorithm";

	@Override
	public SecretKey deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext deserializationContext)
			throws JsonParseException {
		JsonObject jsonObject = jsonElement.getAsJsonObject();
		JsonPrimitive primKey = (JsonPrimitive) jsonObject.get(keyName);
		JsonPrimitive primAlgorithm = (JsonPrimitive) jsonObject.get(algorithmName);

		String key = primKey.getAsString();
		String algorithm = primAlgorithm.getAsString();

		try {
			byte[] value;
			// For example "0x1A2B" drops its first two characters and decodes to the bytes 0x1A,
			// 0x2B, while odd-length or non-hex text raises DecoderException.
			if (key.startsWith("0x")) {
				value = Hex.decodeHex(key.substring(2).toCharArray());
			} else {
				value = Hex.decodeHex(key.toCharArray());
			}
			return new SecretKeySpec(value, algorithm);
		} catch (DecoderException e) {
			// Wrapping keeps the failure inside Gson's parse-error type for callers.
			throw new JsonParseException(e);
		}
	}
}
