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
}
