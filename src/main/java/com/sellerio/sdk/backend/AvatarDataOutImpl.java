/*
 * Serves AvatarDataOut by reading the builder's protected fields on each call rather than copying
 * them, so values and set-flags follow the builder.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.utils.Preconditions;

class AvatarDataOutImpl implements AvatarDataOut {

    private final Builder builder;

    public AvatarDataOutImpl(Builder builder) {
        // The builder is checked with checkNotNull; two objects built from one builder share its
        // state.
        this.builder = Preconditions.checkNotNull(builder);
    }


    @Override
    public boolean isImageUrlSet() {
        return builder.isImageUrlSet;
    }

    @Override
    public String getImageUrl() {
        return builder.imageUrl;
    }

    @Override
    public boolean isColorSet() {
        return builder.isColorSet;
    }


    @Override
    public Integer getColor() {
        return builder.color;
    }

    @Override
    public boolean isTextSet() {
        return builder.isTextSet;
    }


    @Override
    public String getText() {
        return builder.text;
    }
}
