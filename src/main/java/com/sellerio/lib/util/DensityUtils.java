package com.sellerio.lib.util;

import android.content.res.Resources;

/**
 * Converts between dp and pixels with the display density of the system resources.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float toDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
