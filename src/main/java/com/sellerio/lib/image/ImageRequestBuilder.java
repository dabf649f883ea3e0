package com.sellerio.lib.image;

import android.net.Uri;

/**
 * Builds the uri an image is loaded from. The hex key of an encrypted image travels with the uri
 * as its "key" query parameter.
 */
public class ImageRequestBuilder {
    private final Uri uri;
    private String key;

    public ImageRequestBuilder(Uri uri) {
        this.uri = uri;
    }

    public ImageRequestBuilder setKey(String hexKey) {
        this.key = hexKey;
        return this;
    }

    public Uri build() {
        Uri.Builder builder = uri.buildUpon();
        if (key != null) {
            builder.appendQueryParameter("key", key);
        }
        return builder.build();
    }
}
