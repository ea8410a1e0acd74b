/*
 * Rebuilds a PrivateKey from a JSON object holding an algorithm name and a hex-encoded key, the
 * layout PrivateKeySerializer writes. The hex text, with or without 0x, is decoded to bytes,
 * treated as a PKCS#8 encoding, and passed to a KeyFactory for the named algorithm from a Bouncy
 * Castle provider. Decoding, unknown-algorithm and key-spec failures are all rethrown as
 * JsonParseException.
 */
package qualcomm.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PrivateKeyDeserializer implements JsonDeserializer<PrivateKey> {
    private static final String encodedKeyName = "encodedKey";
    private static final String algorithmName = "algorithm";
    /**
     * The provider is passed directly to getInstance, so Bouncy Castle algorithms resolve without
     * it being registered with Security.
     */
    private static final BouncyCastleProvider provider = new BouncyCastleProvider();

    @Override
    public PrivateKey deserialize (JsonElement jsonElement, Type type, JsonDeserializationContext deserializationContext)
            throws JsonParseException {

      // The element must be an object whose encodedKey and algorithm members are both present and
      // are JSON primitives; the casts and getAsString calls depend on this.
      JsonObject jsonObject = jsonElement.getAsJsonObject();
      JsonPrimitive primKey         = (JsonPrimitive) jsonObject.get(encodedKeyName);
      JsonPrimitive primAlgorithm   = (JsonPrimitive) jsonObject.get(algorithmName);

      String key         = primKey.getAsString();
      String algorithm   = primAlgorithm.getAsString();

      try {
        byte[] value;
        if (key.startsWith("0x")) {
            // Strip the 0x prefix
            value = Hex.decodeHex(key.substring(2).toCharArray());

        } else {
            value = Hex.decodeHex(key.toCharArray());
        }

        PKCS8EncodedKeySpec pkcs8PrivateKey = new PKCS8EncodedKeySpec(value);

        KeyFactory kf = KeyFactory.getInstance(algorithm, provider);
        return kf.generatePrivate(pkcs8PrivateKey);

      } catch (DecoderException decoderException) {
          throw new JsonParseException(decoderException);
      } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
          throw new JsonParseException(noSuchAlgorithmException);
      } catch (InvalidKeySpecException invalidKeySpecException) {
          throw new JsonParseException(invalidKeySpecException);
      }
  }
}
