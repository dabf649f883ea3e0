/*
 * Stand-in for the lock-pattern library's ResourceUtils (the library is not served): resolves a theme attribute
 * to the resource id it points at, 0 when the theme lacks it.
 */
package haibison.android.lockpattern.utils;

import android.content.Context;
import android.util.TypedValue;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
