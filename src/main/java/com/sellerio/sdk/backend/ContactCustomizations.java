/*
 * Per-contact edits for customizeContacts: a required contact id plus an optional name and
 * AvatarDataOut.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.utils.Preconditions;

public interface ContactCustomizations {

    String getContactId();

    String getDisplayName();

    AvatarDataOut getAvatar();


    class Builder {

        protected final String contactId;
        protected String displayName;
        protected AvatarDataOut avatar;

        public Builder(String contactId) {
            // The id is fixed at construction and checked with checkNotNull; the other fields
            // start null and have no checks.
            this.contactId = Preconditions.checkNotNull(contactId);
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        /**
         * Because the avatar is AvatarDataOut, its set-flags travel with the edit.
         */
        public Builder setAvatar(AvatarDataOut avatar) {
            this.avatar = avatar;
            return this;
        }

        public ContactCustomizations build() {
            return new ContactCustomizationsImpl(this);
        }
    }
}
