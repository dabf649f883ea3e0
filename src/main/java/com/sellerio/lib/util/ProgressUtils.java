package com.sellerio.lib.util;

import android.widget.ProgressBar;

/**
 * Converts a progress bar's position to and from a fraction of its maximum.
 */
public final class ProgressUtils {

    private ProgressUtils() {
    }

    /**
     * Returns progress / max, or 0 for a bar without a range.
     */
    public static float getFraction(ProgressBar bar) {
        int max = bar.getMax();
        return max > 0 ? (float) bar.getProgress() / max : 0f;
    }

    public static int toProgress(ProgressBar bar, float fraction) {
        return Math.round(fraction * bar.getMax());
    }
}
