/*
 * Writes a PublicKey as a JSON object holding its algorithm name and its encoded bytes as a
 * 0x-prefixed lowercase hex string, the layout PublicKeyDeserializer reads back.
 */
package qualcomm.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class PublicKeySerializer implements JsonSerializer<PublicKey> {
    private static final String encodedKeyName = "encodedKey";
    private static final String algorithmName = "algorithm";

    @Override
    public JsonElement serialize (PublicKey src, Type type, JsonSerializationContext context) {

        JsonObject jsonObj = new JsonObject();

        // The spec passes the key's encoding through unchanged, and the reader parses those bytes
        // as X.509 SubjectPublicKeyInfo.
        X509EncodedKeySpec x509PublicKey = new X509EncodedKeySpec(src.getEncoded());

        jsonObj.addProperty(algorithmName, src.getAlgorithm());
        jsonObj.add(encodedKeyName, new JsonPrimitive("0x" + ByteArray.toHexString(x509PublicKey.getEncoded())));

        return jsonObj;
    }
}
