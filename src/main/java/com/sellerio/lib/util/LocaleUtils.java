/*
 * Reads a configuration's primary locale, taking the first entry of the locale list on API 24 and
 * later and the single locale field on older releases.
 */
package com.sellerio.lib.util;

import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public final class LocaleUtils {

    private LocaleUtils() {
    }

    /**
     * The configuration's primary locale.
     */
    public static Locale getLocales(Configuration config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return config.getLocales().get(0);
        }
        return config.locale;
    }
}
