/*
 * Picasso transformation that rescales a bitmap to exactly width x height, ignoring aspect ratio;
 * a non-positive side turns it off.
 */
package com.sellerio.lib.image.transform;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales an image to exactly the given size.
 */
public class SizeTransformation implements Transformation {
    private final int width;
    private final int height;

    public SizeTransformation(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Returns source itself when either target side is zero or negative, or when it already
        // has that size.
        if (width <= 0 || height <= 0 || (source.getWidth() == width && source.getHeight() == height)) {
            return source;
        }
        Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
        // createScaledBitmap can hand back the same bitmap, which must not be recycled.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        // The size is in the key so Picasso caches each target size apart.
        return "size:" + width + "x" + height;
    }
}
