/*
 * Answers every getter from the builder it was built with, so later setter calls on that builder
 * show through; only the contact id is final there.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.utils.Preconditions;

class ContactCustomizationsImpl implements ContactCustomizations {

    private final Builder builder;

    public ContactCustomizationsImpl(Builder builder) {
        this.builder = Preconditions.checkNotNull(builder);
    }


    @Override
    public String getContactId() {
        return builder.contactId;
    }

    @Override
    public String getDisplayName() {
        return builder.displayName;
    }

    @Override
    public AvatarDataOut getAvatar() {
        return builder.avatar;
    }
}
