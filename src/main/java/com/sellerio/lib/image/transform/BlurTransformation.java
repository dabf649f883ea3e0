package com.sellerio.lib.image.transform;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales an image down to width x height and blurs it with a box blur of the given radius, for
 * images of hidden messages.
 */
public class BlurTransformation implements Transformation {
    private final int radius;
    private final int width;
    private final int height;

    public BlurTransformation(int radius, int width, int height) {
        this.radius = radius;
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = blur(blur(pixels, width, height, 1, width), height, width, width, 1);
        Bitmap result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (small != source) {
            small.recycle();
        }
        source.recycle();
        return result;
    }

    /**
     * One box-blur pass along lines of length count: step is the index distance between
     * neighbours, lineStep the distance between lines.
     */
    private int[] blur(int[] in, int count, int lines, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < count; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(count - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        return out;
    }

    @Override
    public String key() {
        return "blur:" + radius + ":" + width + "x" + height;
    }
}
