/*
 * Exposes a user profile's display name and avatar, requiring a non-null profile and building the
 * avatar view once, or leaving it null when the profile has none.
 */
package com.sellerio.sdk.backend.websocket;

import com.sellerio.sdk.backend.AvatarData;
import com.sellerio.sdk.backend.UserInfo;
import com.sellerio.sdk.backend.websocket.payload.UserProfile;
import com.sellerio.sdk.utils.Preconditions;

public class UserInfoImpl implements UserInfo {
    private final UserProfile info;
    private final AvatarData avatar;

    public UserInfoImpl(UserProfile userInfo) {
        this.info = Preconditions.checkNotNull(userInfo);
        this.avatar = userInfo.avatar != null ? new AvatarDataImpl(userInfo.avatar) : null;
    }

    @Override
    public String getName() {
        return this.info.displayName;
    }

    @Override
    public AvatarData getAvatar() {
        return this.avatar;
    }
}
