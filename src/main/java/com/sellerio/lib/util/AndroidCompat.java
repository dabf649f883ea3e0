/*
 * Static helpers over Context: colour, drawable and plural lookups go through ContextCompat or
 * Resources, getProviderAuthority reads the authority a declared content provider was given, and
 * listActivityPackages collects the distinct packages that can open an intent.
 */
package com.sellerio.lib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Framework calls that differ between API levels, or need a lookup in the manifest.
 */
public final class AndroidCompat {
    private AndroidCompat() {}

    public static int getColorCompat(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawableCompat(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    public static String getQuantityString(Context context, int pluralsRes, int quantity, Object... formatArgs) {
        // quantity only selects the plural form; the number appears in the text only if it is also
        // among formatArgs.
        return context.getResources().getQuantityString(pluralsRes, quantity, formatArgs);
    }

    /**
     * The authority that the manifest's &lt;provider&gt; entry gives the provider class.
     */
    public static String getProviderAuthority(Context context, Class<?> providerClass) {
        try {
            // The ComponentName pairs this app's package with the class, so only a provider this
            // app declares is found.
            return context.getPackageManager().getProviderInfo(new ComponentName(context, providerClass), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing declaration becomes an unchecked exception naming the class.
            throw new IllegalStateException("no <provider> in the manifest for " + providerClass.getName(), e);
        }
    }

    /**
     * Packages of the activities that handle the intent, each once.
     */
    public static Iterable<String> listActivityPackages(Context context, Intent intent) {
        // A LinkedHashSet drops a package that appears for several activities while keeping the
        // resolver's order.
        Set<String> packages = new LinkedHashSet<>();
        // MATCH_DEFAULT_ONLY keeps only activities whose filter has the DEFAULT category.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }
}
