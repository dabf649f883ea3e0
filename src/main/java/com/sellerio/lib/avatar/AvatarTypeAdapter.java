package com.sellerio.lib.avatar;

import android.net.Uri;
import android.util.Log;

import com.sellerio.lib.util.ColorUtils2;

import java.lang.reflect.Type;

/**
 * JSON forms: {"type":"text","text":...,"color":hex string} and {"type":"image","url":...}.
 */
public class AvatarTypeAdapter implements com.google.a.k<Avatar>, com.google.a.s<Avatar> {

    @Override
    public Avatar deserialize(com.google.a.l json, Type typeOfT, com.google.a.j context) throws com.google.a.p {
        return deserializeAvatar(json, typeOfT, context);
    }

    @Override
    public com.google.a.l serialize(Avatar src, Type typeOfSrc, com.google.a.r context) {
        return serializeAvatar(src, typeOfSrc, context);
    }

    public com.google.a.l serializeAvatar(Avatar avatar, Type type, com.google.a.r context) {
        com.google.a.o obj = new com.google.a.o();
        if(avatar instanceof AvatarModel) {
            obj.a("type", "text");
            obj.a("text", ((AvatarModel) avatar).name);
            obj.a("color", ColorUtils2.toHexString(((AvatarModel) avatar).color));
        }
        else if(avatar instanceof UriAvatar) {
            obj.a("type", "image");
            obj.a("url", context.a(((UriAvatar) avatar).uri));
        }
        else {
            // Writing an unknown kind throws, while reading an unknown type below only logs.
            throw new IllegalArgumentException("unknown avatar type");
        }

        return obj;
    }

    public Avatar deserializeAvatar(com.google.a.l json, Type type, com.google.a.j context) throws com.google.a.p {
        com.google.a.o obj = json.k();
        String typeName = obj.c("type").b();
        Avatar avatar;
        if("text".equals(typeName)) {
            String text = obj.c("text").b();
            String colorStr = obj.c("color").b();
            avatar = new AvatarModel(text, ColorUtils2.parseColor(colorStr));
        }
        else if("image".equals(typeName)) {
            // The url is read back as a Uri through the context, matching how serialize wrote it.
            Uri uri = context.a(obj.b("url"), Uri.class);
            avatar = new UriAvatar(uri);
        }
        else {
            // Unknown types yield null instead of failing, so callers of fromJson must handle a
            // null avatar.
            Log.w("SF", "unknown avatar type: " + typeName);
            avatar = null;
        }

        return avatar;
    }
}
