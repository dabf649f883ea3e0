/*
 * Provides one shared Gson configured for Android Uri and Joda DateTime, plus lenient field
 * readers for JsonObject. createGsonBuilder returns a fresh builder with both adapters, so callers
 * can add settings of their own. getGson builds the shared instance from that builder on first use
 * and returns the same one afterwards. The opt readers return a fallback instead of throwing when
 * a field is missing, is not a primitive, or is not numeric.
 */
package com.sellerio.lib.util;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

@SuppressWarnings("WeakerAccess") // public API
public final class GsonHelper {

    private static Gson gson = null;

    public static GsonBuilder createGsonBuilder() {
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(Uri.class, new UriAdapter())
                .registerTypeAdapter(DateTime.class, new DateTimeAdapter());
    }

    public static Gson getGson() {
        if (gson == null) {
            gson = createGsonBuilder().create();
        }
        return gson;
    }

    public static String toJson(Object object) {
        return getGson().toJson(object);
    }

    public static String optString(JsonObject object, String field, String fallback) {
        JsonElement value = object.get(field);
        // Any primitive counts, so a number or boolean comes back in its string form; objects,
        // arrays and JSON null give the fallback.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    public static int optInt(JsonObject object, String field, int fallback) {
        JsonElement value = object.get(field);
        if (value != null && value.isJsonPrimitive()) {
            try {
                // A numeric string also parses: "12" gives 12, while "x" throws
                // NumberFormatException and yields the fallback.
                return value.getAsInt();
            } catch (NumberFormatException ex) {
                // ignored
            }
        }
        return fallback;
    }

    public static long optLong(JsonObject object, String field, long fallback) {
        JsonElement value = object.get(field);
        if (value != null && value.isJsonPrimitive()) {
            try {
                return value.getAsLong();
            } catch (NumberFormatException ex) {
                // ignored
            }
        }
        return fallback;
    }

    public static Uri optUri(JsonObject object, String field) {
        String value = optString(object, field, null);
        return value != null ? Uri.parse(value) : null;
    }

    private static class UriAdapter implements JsonDeserializer<Uri>, JsonSerializer<Uri> {

        @Override
        public Uri deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
            return Uri.parse(json.getAsString());
        }

        @Override
        public JsonElement serialize(Uri src, Type type, JsonSerializationContext ctx) {
            return new JsonPrimitive(src.toString());
        }
    }

    private static class DateTimeAdapter implements JsonDeserializer<DateTime>, JsonSerializer<DateTime> {

        @Override
        public DateTime deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
            // Dates travel as epoch milliseconds; for example, 0 maps to the epoch instant.
            return new DateTime(json.getAsLong());
        }

        @Override
        public JsonElement serialize(DateTime src, Type type, JsonSerializationContext ctx) {
            return new JsonPrimitive(src.getMillis());
        }
    }
}
