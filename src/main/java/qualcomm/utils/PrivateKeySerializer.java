/*
 * Writes a PrivateKey as a JSON object holding its algorithm name and its encoded bytes as a
 * 0x-prefixed lowercase hex string, the layout PrivateKeyDeserializer reads back.
 */
package qualcomm.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class PrivateKeySerializer implements JsonSerializer<PrivateKey> {
    private static final String encodedKeyName = "encodedKey";
    private static final String algorithmName = "algorithm";

    @Override
    public JsonElement serialize (PrivateKey src, Type type, JsonSerializationContext context) {

        JsonObject jsonObj = new JsonObject();

        // The spec hands back the key's own encoding unchanged, and the reader parses those bytes
        // as PKCS#8.
        PKCS8EncodedKeySpec pkcs8PrivateKey = new PKCS8EncodedKeySpec(src.getEncoded());

        jsonObj.addProperty(algorithmName, src.getAlgorithm());
        jsonObj.add(encodedKeyName, new JsonPrimitive("0x" + ByteArray.toHexString(pkcs8PrivateKey.getEncoded())));

        return jsonObj;
    }
}
