/*
 * Returns the name by reading the builder live, so a later setName on that builder changes it.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.utils.Preconditions;

class ChatCustomizationsImpl implements ChatCustomizations {

    private final Builder builder;

    public ChatCustomizationsImpl(Builder builder) {
        this.builder = Preconditions.checkNotNull(builder);
    }


    @Override
    public String getName() {
        return builder.name;
    }
}
