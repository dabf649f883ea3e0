/*
 * User info for setUserInfo, narrowing getAvatar to AvatarDataOut so its set-flags go out with it.
 */
package com.sellerio.sdk.backend;

public interface UserInfoOut extends UserInfo {

    AvatarDataOut getAvatar();


    class Builder {

        protected String name;
        protected AvatarDataOut avatar;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setAvatar(AvatarDataOut avatar) {
            this.avatar = avatar;
            return this;
        }

        /**
         * No field is checked, so build() with nothing set gives a null name and a null avatar.
         */
        public UserInfoOut build() {
            return new UserInfoOutImpl(this);
        }
    }
}
