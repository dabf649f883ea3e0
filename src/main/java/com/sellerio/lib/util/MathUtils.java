/*
 * Clamps float and int values into a closed range.
 */
package com.sellerio.lib.util;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Limits value to the range [min, max].
     */
    public static float clamp(float value, float min, float max) {
        // When min exceeds max the result is always min, because the max bound is applied first
        // and min last.
        return Math.max(min, Math.min(max, value));
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
