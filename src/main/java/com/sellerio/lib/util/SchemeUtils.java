package com.sellerio.lib.util;

public final class SchemeUtils {

    private SchemeUtils() {
    }

    /**
     * True for "http" and "https" in any case; false for null.
     */
    public static boolean isHttpScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
