/*
 * Builds one shared, pretty-printing Gson instance that writes binary and integer values as
 * 0x-prefixed hex strings and hands key types to separate serializer and deserializer classes.
 * Four nested adapters each pair a writer with a reader. Byte arrays become hex strings, and
 * short, int and long values become unsigned hex. Readers accept the 0x form, and the integer
 * readers also accept decimal strings and JSON numbers.
 */
package qualcomm.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class GsonHex {
    private static class HexStringTypeAdapter
        implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
    
        @Override
        public byte[] deserialize (JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            try {
                String string = json.getAsString();
                // The 0x prefix is optional on input; odd-length or non-hex text raises
                // DecoderException, which is rewrapped below as JsonParseException.
                if (string.startsWith("0x")) {
                    // Strip the 0x prefix
                    return Hex.decodeHex(string.substring(2).toCharArray());

                } else {
                    return Hex.decodeHex(string.toCharArray());
                }
            } catch (DecoderException decoderException) {
                throw new JsonParseException(decoderException);
            }
        }

        @Override
        public JsonElement serialize (byte[] value, Type typeOfSrc, JsonSerializationContext context) {
            // Output always carries the 0x prefix, so {0x0a, 0xff} becomes 0x0aff.
            return new JsonPrimitive("0x" + Hex.encodeHexString(value));
        }

    }
    
    private static class ShortTypeAdapter
        implements JsonSerializer<Short>, JsonDeserializer<Short> {
    
        @Override
        public Short deserialize (JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            // JSON null maps to a null Short; objects, arrays and boolean primitives fall through
            // to the null returned at the end.
            if (json.isJsonNull() == true)
                return null;
            
            if (json.isJsonPrimitive() == true) {
                
                if (json.getAsJsonPrimitive().isString() == true) {
                    String string = json.getAsString();
                    // The hex text is parsed as an unsigned 32-bit value and then cast, keeping
                    // only the low 16 bits: 0xffffffff, 0xffff and 0x1ffff all read as -1.
                    if (string.startsWith("0x") == true) {
                        // Strip the 0x prefix
                        return new Short((short)Integer.parseUnsignedInt(string.substring(2), 16));
                    } else {
                        // Without the prefix the text is read as a signed decimal, so 65535 throws
                        // NumberFormatException.
                        return new Short(string);
                    }
                
                } else if (json.getAsJsonPrimitive().isNumber() == true) {
                    return new Short(json.getAsShort());
                }
            }
            
            return null;
        }

        @Override
        public JsonElement serialize (Short value, Type typeOfSrc, JsonSerializationContext context) {
            // The Short is widened to int with sign extension before printing, so -1 is written as
            // 0xffffffff, which the reader above casts back to -1.
            return new JsonPrimitive("0x" + Integer.toUnsignedString(value,16));
        }

    }
    
    private static class IntegerTypeAdapter 
        implements JsonSerializer<Integer>, JsonDeserializer<Integer> {

            @Override
            public Integer deserialize (JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
    
                if (json.isJsonNull() == true)
                    return null;
                
                if (json.isJsonPrimitive() == true) {
    
                    if (json.getAsJsonPrimitive().isString() == true) {
                        String string = json.getAsString();
                        if (string.startsWith("0x") == true) {
                            // Strip the 0x prefix
                            return new Integer(Integer.parseUnsignedInt(string.substring(2), 16));
                        } else {
                            return new Integer(string);
                        }
    
                    } else if (json.getAsJsonPrimitive().isNumber() == true) {
                        return new Integer(json.getAsInt());
                    }
                }
    
                return null;
            }
    
            @Override
            public JsonElement serialize (Integer value, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonPrimitive("0x" + Integer.toUnsignedString(value,16));
            }
    
    }
    private static class LongTypeAdapter 
        implements JsonSerializer<Long>, JsonDeserializer<Long> {

            @Override
            public Long deserialize (JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
    
                if (json.isJsonNull() == true)
                    return null;
                
                if (json.isJsonPrimitive() == true) {
    
                    if (json.getAsJsonPrimitive().isString() == true) {
                        String string = json.getAsString();
                        if (string.startsWith("0x") == true) {
                            // Strip the 0x prefix
                            return new Long(Long.parseUnsignedLong(string.substring(2), 16));
                        } else {
                            return new Long(string);
                        }
    
                    } else if (json.getAsJsonPrimitive().isNumber() == true) {
                        return new Long(json.getAsLong());
                    }
                }
    
                return null;
            }
    
            @Override
            public JsonElement serialize (Long value, Type typeOfSrc, JsonSerializationContext context) {
                // Uses the same scheme at 64 bits: -1L is written as 0xffffffffffffffff, and that
                // string reads back as -1L.
                return new JsonPrimitive("0x" + Long.toUnsignedString(value,16));
            }
    
    }

    /**
     * Registering by type hierarchy makes each key adapter apply to every class implementing that
     * key interface, and each key type gets its writer and its reader as separate registrations.
     * Primitive and boxed integer types are registered separately because registerTypeAdapter
     * matches the exact type only.
     */
    public static final Gson gson = new GsonBuilder()
        .registerTypeHierarchyAdapter(SecretKey.class, new SecretKeySerializer())
        .registerTypeHierarchyAdapter(SecretKey.class, new SecretKeyDeserializer())
        .registerTypeHierarchyAdapter(PublicKey.class,  new PublicKeySerializer())
        .registerTypeHierarchyAdapter(PublicKey.class,  new PublicKeyDeserializer())
        .registerTypeHierarchyAdapter(PrivateKey.class, new PrivateKeySerializer())
        .registerTypeHierarchyAdapter(PrivateKey.class, new PrivateKeyDeserializer())
        .registerTypeAdapter(byte[].class, new HexStringTypeAdapter())
        .registerTypeAdapter(short.class, new ShortTypeAdapter())
        .registerTypeAdapter(Short.class, new ShortTypeAdapter())
        .registerTypeAdapter(int.class, new IntegerTypeAdapter())
        .registerTypeAdapter(Integer.class, new IntegerTypeAdapter())
        .registerTypeAdapter(long.class, new LongTypeAdapter())
        .registerTypeAdapter(Long.class, new LongTypeAdapter())
        .setPrettyPrinting()
        .create();
}
