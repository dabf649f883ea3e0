package com.sellerio.sdk.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * The alpha byte is masked off, so 0x80FF0000 gives "#FF0000". The result is always six
     * uppercase digits.
     */
    public static String toHexString(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static int fromHexString(String value) throws IllegalArgumentException {
        if (!value.startsWith("#")) {
            value = "#" + value;
        }
        return Color.parseColor(value);
    }

    /**
     * Any failure, including a null value or a bad format, gives null.
     */
    public static Integer fromHexStringSafe(String value) {
        Integer i = null;
        try {
            i = fromHexString(value);
        } catch (Exception e) {
            // ignore
        }
        return i;
    }

    /**
     * Moves each colour channel toward white by factor (0..1), or toward black for a negative factor: -0.3f
     * gives a colour 30% darker. Alpha is kept.
     */
    public static int brighten(int color, float factor) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        if (factor >= 0) {
            r += Math.round((255 - r) * factor);
            g += Math.round((255 - g) * factor);
            b += Math.round((255 - b) * factor);
        } else {
            float keep = Math.max(0f, 1f + factor);
            r = Math.round(r * keep);
            g = Math.round(g * keep);
            b = Math.round(b * keep);
        }
        return Color.argb(Color.alpha(color), Math.min(255, r), Math.min(255, g), Math.min(255, b));
    }

    /**
     * The colour with its alpha set to alpha (0..1).
     */
    public static int withAlpha(int color, float alpha) {
        return (Math.round(Math.max(0f, Math.min(1f, alpha)) * 255) << 24) | (color & 0xFFFFFF);
    }
}
