/*
 * Maps avatars to a small JSON object tagged by a "type" field. Text avatars store their text and
 * a hex color string, and image avatars store their URI under "url". The Gson entry points just
 * forward to the public methods.
 */
package com.sellerio.lib.avatar;

import android.net.Uri;
import android.util.Log;

import com.sellerio.sdk.utils.ColorUtils;

import java.lang.reflect.Type;

public class AvatarTypeAdapter implements com.google.gson.JsonDeserializer<Avatar>, com.google.gson.JsonSerializer<Avatar> {

    @Override
    public Avatar deserialize(com.google.gson.JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) throws com.google.gson.JsonParseException {
        return deserializeAvatar(json, typeOfT, context);
    }

    @Override
    public com.google.gson.JsonElement serialize(Avatar src, Type typeOfSrc, com.google.gson.JsonSerializationContext context) {
        return serializeAvatar(src, typeOfSrc, context);
    }

    public com.google.gson.JsonElement serializeAvatar(Avatar avatar, Type type, com.google.gson.JsonSerializationContext context) {
        com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
        if(avatar instanceof AvatarModel) {
            // Example shape: type "text", text "AL", and color as the hex string ColorUtils
            // produces.
            obj.addProperty("type", "text");
            obj.addProperty("text", ((AvatarModel) avatar).name);
            obj.addProperty("color", ColorUtils.toHexString(((AvatarModel) avatar).color));
        }
        else if(avatar instanceof UriAvatar) {
            obj.addProperty("type", "image");
            // The URI goes through the context, so its JSON form depends on how the Gson instance
            // handles Uri.
            obj.add("url", context.serialize(((UriAvatar) avatar).uri));
        }
        else {
            // Any other Avatar type cannot be written.
            throw new IllegalArgumentException("unknown avatar type");
        }

        return obj;
    }

    public Avatar deserializeAvatar(com.google.gson.JsonElement json, Type type, com.google.gson.JsonDeserializationContext context) throws com.google.gson.JsonParseException {
        com.google.gson.JsonObject obj = json.getAsJsonObject();
        // The object must have a string "type"; text avatars also need "text" and "color".
        String typeName = obj.getAsJsonPrimitive("type").getAsString();
        Avatar avatar;
        if("text".equals(typeName)) {
            String text = obj.getAsJsonPrimitive("text").getAsString();
            String colorStr = obj.getAsJsonPrimitive("color").getAsString();
            // The color is parsed back from the same hex form that serializeAvatar writes.
            avatar = new AvatarModel(text, ColorUtils.fromHexString(colorStr));
        }
        else if("image".equals(typeName)) {
            Uri uri = context.deserialize(obj.get("url"), Uri.class);
            avatar = new UriAvatar(uri);
        }
        else {
            // Unknown types are logged and returned as null instead of failing the whole parse.
            Log.w("SF", "unknown avatar type: " + typeName);
            avatar = null;
        }

        return avatar;
    }
}
