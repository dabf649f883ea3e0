package com.sellerio.lib.avatar;

import com.sellerio.lib.util.GsonHelper;

public class AvatarSerializer {

    /**
     * Built once and shared. Avatar values go through AvatarTypeAdapter in both directions.
     */
    private static final com.google.a.f gson;
    static {
        gson = GsonHelper.createGsonBuilder()
                .a(Avatar.class, new AvatarTypeAdapter())
                .a();
    }

    public static String toJson(Avatar avatar) {
        return gson.b(avatar, Avatar.class);
    }

    public static Avatar fromJson(String json) {
        return gson.a(json, Avatar.class);
    }
}
