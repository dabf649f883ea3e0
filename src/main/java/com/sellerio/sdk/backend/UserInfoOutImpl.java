/*
 * Returns the name and avatar by reading its builder on each call, so builder changes after
 * build() show through; the builder itself is checked with checkNotNull.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.utils.Preconditions;

public class UserInfoOutImpl implements UserInfoOut {

    private final Builder builder;

    public UserInfoOutImpl(Builder builder) {
        this.builder = Preconditions.checkNotNull(builder);
    }

    @Override
    public String getName() {
        return builder.name;
    }

    @Override
    public AvatarDataOut getAvatar() {
        return builder.avatar;
    }
}
