/*
 * Thin Gson helpers that turn failure into a fallback value instead of an exception. toString
 * falls back to String.valueOf, getObj gives null, and getMapStr gives an empty map, while asText
 * flattens a JSON member into a string.
 */
package com.alranex.android.geek.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON conversions with Gson.
 */
public class JSONUtil {
    private static final Gson GSON = new Gson();

    /**
     * The object as JSON. Never throws: exceptions and anything else Gson cannot serialize are
     * given as String.valueOf(obj).
     */
    public static String toString(Object obj) {
        // Throwables bypass Gson and always use their toString form.
        if (obj instanceof Throwable) {
            return String.valueOf(obj);
        }
        try {
            return GSON.toJson(obj);
        } catch (RuntimeException e) {
            return String.valueOf(obj);
        } catch (StackOverflowError e) {
            // an object graph with a cycle
            return String.valueOf(obj);
        }
    }

    /** The JSON text as an object of the class, or null when json is null or not valid JSON. */
    public static <T> T getObj(String json, Class<T> cls) {
        try {
            // Gson returns null for null input, and JsonParseException covers malformed JSON and a
            // type mismatch.
            return GSON.fromJson(json, cls);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The top-level members of a JSON object, each as text (strings unquoted, objects and arrays
     * as JSON, JSON null as null). Empty when json is not a JSON object.
     */
    public static HashMap<String, String> getMapStr(String json) {
        HashMap<String, String> map = new HashMap<>();
        JsonElement element;
        try {
            // Parse failures are treated the same as a null input.
            element = json == null ? null : JsonParser.parseString(json);
        } catch (JsonParseException e) {
            element = null;
        }
        // A JSON array or primitive at the top level also gives an empty map.
        if (element == null || !element.isJsonObject()) {
            return map;
        }
        JsonObject object = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Only top-level members are read; nested objects stay as JSON text.
            map.put(entry.getKey(), asText(entry.getValue()));
        }
        return map;
    }

    private static String asText(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // For example, 5 gives "5", "x" gives x, and [1,2] gives [1,2].
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}
