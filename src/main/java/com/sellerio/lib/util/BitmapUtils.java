package com.sellerio.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Decoding, scaling and encoding of bitmaps.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * The largest power of two that, as a decode sample size, keeps both sides at least the requested size.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Reads only the image header; returns the size, or null when the stream is no decodable image.
     */
    public static Point decodeBounds(InputStream stream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Point(options.outWidth, options.outHeight);
    }

    public static Bitmap decodeSampledStream(InputStream stream, int sampleSize) {
        return BitmapFactory.decodeStream(stream, null, sampledOptions(sampleSize));
    }

    public static Bitmap decodeSampledBytes(byte[] data, int sampleSize) {
        return BitmapFactory.decodeByteArray(data, 0, data.length, sampledOptions(sampleSize));
    }

    private static BitmapFactory.Options sampledOptions(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        return options;
    }

    /**
     * Scales the bitmap down, keeping its aspect ratio, to fit inside maxWidth x maxHeight. A bitmap that fits
     * already is returned as it is.
     */
    public static Bitmap scaleThumbnail(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static byte[] compressToBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    /**
     * Sets matrix to scale a bitmapWidth x bitmapHeight bitmap so that it covers bounds, centred, cropping the
     * overflow.
     */
    public static void computeCenterCropMatrix(Rect bounds, Matrix matrix, int bitmapWidth, int bitmapHeight) {
        float scale;
        float dx = 0;
        float dy = 0;
        if (bitmapWidth * bounds.height() > bounds.width() * bitmapHeight) {
            scale = (float) bounds.height() / bitmapHeight;
            dx = (bounds.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = (float) bounds.width() / bitmapWidth;
            dy = (bounds.height() - bitmapHeight * scale) * 0.5f;
        }
        matrix.setScale(scale, scale);
        matrix.postTranslate(Math.round(dx) + bounds.left, Math.round(dy) + bounds.top);
    }

    /**
     * Draws the drawable into a new bitmap of its bounds' size (its intrinsic size when it has no bounds).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Rect bounds = drawable.copyBounds();
        int width = bounds.width() > 0 ? bounds.width() : Math.max(1, drawable.getIntrinsicWidth());
        int height = bounds.height() > 0 ? bounds.height() : Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return bitmap;
    }
}
