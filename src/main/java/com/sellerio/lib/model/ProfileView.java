/*
 * Presents profile fields that are read from a ProfileViewBuilder. The builder is the only way to
 * set values: name is required, and online, avatar, verified and status are optional with chained
 * setters. build passes the builder itself to ProfileView, which keeps the reference and reads its
 * fields on every getter call rather than copying them.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.avatar.Avatar;
import com.sellerio.sdk.utils.Preconditions;

public class ProfileView {
    private final ProfileViewBuilder profile;

    public ProfileView(ProfileViewBuilder profile) {
        this.profile = Preconditions.checkNotNull(profile);
    }

    public String getName() {
        return profile.name;
    }

    public boolean isVerified() {
        return profile.verified;
    }

    public String getStatus() {
        return profile.status;
    }

    public boolean isOnline() {
        return profile.online;
    }

    public Avatar getAvatar() {
        return profile.avatar;
    }

    /**
     * Unset fields keep Java defaults: false for verified and online, and null for status and
     * avatar.
     */
    public static class ProfileViewBuilder {
        private boolean verified;
        private String status;
        private boolean online;
        private Avatar avatar;
        private final String name;

        public ProfileViewBuilder(String name) {
            this.name = Preconditions.checkNotNull(name);
        }

        public ProfileViewBuilder withOnline(boolean online) {
            this.online = online;
            return this;
        }

        public ProfileViewBuilder withAvatar(Avatar avatar) {
            this.avatar = avatar;
            return this;
        }

        public ProfileViewBuilder withVerified(boolean verified) {
            this.verified = verified;
            return this;
        }

        public ProfileViewBuilder withStatus(String status) {
            this.status = status;
            return this;
        }

        /**
         * The new view shares this builder, so calling a with method after build changes what that
         * view returns. For example, withOnline(true) after build makes isOnline true.
         */
        public ProfileView build() {
            return new ProfileView(this);
        }
    }
}
