/*
 * The user's name and avatar as getUserInfo returns them.
 */
package com.sellerio.sdk.backend;

public interface UserInfo {

    String getName();

    AvatarData getAvatar();
}
