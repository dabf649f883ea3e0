/*
 * Breaks a string into lines of at most maxLineLength characters with no trailing newline: 130
 * characters at 64 give lines of 64, 64 and 2.
 */
package com.sellerio.sdk.utils;

public final class StringUtils {
    private StringUtils() {}

    public static String splitToLines(String s, int maxLineLength) {
        StringBuilder sb = new StringBuilder();
        final int len = s.length();
        for (int i = 0; i < len; ) {
            int end = Math.min(i + maxLineLength, len);
            sb.append(s.substring(i, end));
            if (end < len) {
                sb.append("\n");
            }
            i = end;
        }
        return sb.toString();
    }
}
