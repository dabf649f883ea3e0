/*
 * Display name and avatar as exchanged with the user-info endpoints.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.backend.AvatarDataOut;
import com.sellerio.sdk.backend.UserInfoOut;

public class UserProfile {

    @SerializedName("displayName")
    public String displayName;

    @SerializedName("avatar")
    public Avatar avatar;

    /**
     * With no avatar data the avatar stays null and Gson omits it, so an update then sends only
     * the display name.
     */
    public UserProfile(UserInfoOut userInfo) {
        displayName = userInfo.getName();
        AvatarDataOut avatarData = userInfo.getAvatar();
        avatar = (avatarData != null) ? new Avatar(avatarData) : null;
    }
}
