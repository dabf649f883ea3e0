/*
 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
 */
package com.sellerio.sdk.utils;

public final class ObjectUtils {
    private ObjectUtils() {}

    public static boolean equals(Object obj1, Object obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

}
