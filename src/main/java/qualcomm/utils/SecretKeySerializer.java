package qualcomm.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.crypto.SecretKey;

/**
 * Writes the key bytes as "0x" hex and the algorithm name, the two fields SecretKeyDeserializer
 * reads back.
 */
public class SecretKeySerializer implements JsonSerializer<SecretKey> {
    private static final String keyName = "key";
    private static final String algorithmName = "algorithm";

    @Override
    public JsonElement serialize (SecretKey src, Type type, JsonSerializationContext context) {

        JsonObject jsonObj = new JsonObject();

        jsonObj.add(keyName, new JsonPrimitive("0x" + ByteArray.toHexString(src.getEncoded())));
        jsonObj.addProperty(algorithmName, src.getAlgorithm());

        return jsonObj;
    }
}
