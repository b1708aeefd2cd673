// Stand-in for Minecraft: GsonHelper, JSON reading helpers.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import java.io.Reader;

public final class GsonHelper {
    private GsonHelper() {}

    public static JsonObject m_13859_(Reader reader) {
        // JsonParser reads leniently, so this stub accepts some malformed JSON that Minecraft's
        // GsonHelper rejects by parsing with leniency off.
        JsonElement e = JsonParser.parseReader(reader);
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected a JSON object");
        return e.getAsJsonObject();
    }

    private static JsonElement need(JsonObject o, String key, String what) {
        JsonElement e = o.get(key);
        if (e == null) throw new JsonSyntaxException("Missing " + key + ", expected to find a " + what);
        return e;
    }

    public static JsonObject m_13930_(JsonObject o, String key) {
        JsonElement e = need(o, key, "JsonObject");
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected " + key + " to be a JsonObject");
        return e.getAsJsonObject();
    }

    public static JsonArray m_13933_(JsonObject o, String key) {
        JsonElement e = need(o, key, "JsonArray");
        if (!e.isJsonArray()) throw new JsonSyntaxException("Expected " + key + " to be a JsonArray");
        return e.getAsJsonArray();
    }

    public static JsonArray m_13832_(JsonObject o, String key, JsonArray fallback) {
        return o.has(key) ? m_13933_(o, key) : fallback;
    }

    public static String m_13851_(JsonObject o, String key, String fallback) {
        if (!o.has(key)) return fallback;
        JsonElement e = o.get(key);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + key + " to be a string");
        return e.getAsString();
    }
}
