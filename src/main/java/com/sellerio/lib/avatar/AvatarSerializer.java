/*
 * Converts avatars to and from JSON with one shared Gson instance, whose type-hierarchy adapter
 * routes every Avatar subtype through AvatarTypeAdapter.
 */
package com.sellerio.lib.avatar;

import com.sellerio.lib.util.GsonHelper;

public class AvatarSerializer {

    private static final com.google.gson.Gson gson;
    static {
        gson = GsonHelper.createGsonBuilder()
                .registerTypeHierarchyAdapter(Avatar.class, new AvatarTypeAdapter())
                .create();
    }

    public static String toJson(Avatar avatar) {
        return gson.toJson(avatar, Avatar.class);
    }

    public static Avatar fromJson(String json) {
        // Returns null for an unknown avatar type.
        return gson.fromJson(json, Avatar.class);
    }
}
