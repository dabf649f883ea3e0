/*
 * Gson adapter that writes a Uri as its string form and reads one back with Uri.parse.
 */
package com.sellerio.sdk.utils;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UriJsonSerializer implements JsonDeserializer<Uri>, JsonSerializer<Uri> {

    @Override
    public JsonElement serialize(Uri src, Type type, JsonSerializationContext context) {
        final JsonPrimitive p = new JsonPrimitive(src.toString());
        return p;
    }

    /**
     * Uri.parse does not validate its input, so any JSON string becomes a Uri, while a JSON object
     * or array makes getAsString throw.
     */
    @Override
    public Uri deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        final String s = json.getAsString();
        final Uri uri = Uri.parse(s);
        return uri;
    }
}
