/*
 * String helpers for joining longs, iterables and non-empty strings, and for capping length with
 * an ellipsis.
 */
package com.sellerio.lib.util;

import android.text.TextUtils;

public class Strings {
  public static String joinLongs(String separator, long[] elements) {
    String join = "";
    for (int i=0; i<elements.length; ++i) {
      long element = elements[i];
      // The separator goes before every element after the first: "," with {1, 2, 3} gives "1,2,3";
      // an empty array gives "".
      join += (i > 0 ? separator + element : element);
    }
    return join;
  }

  public static String joinIterable(String separator, Iterable elements) {
    return TextUtils.join(separator, elements);
  }

  /**
   * Join non-null and non-empty strings with the separator; nulls and empty strings are skipped.
   */
  public static String joinNonEmpty(String separator, String... strings) {
    String result = "";
    for (String string : strings) {
      if (string != null && !string.isEmpty()) {
        // The separator is added only once result already holds text, so skipped leading values
        // leave no stray separator.
        result += (result.isEmpty() ? string : separator + string);
      }
    }
    return result;
  }

  public static String ellipsize(String value, int maxLength) {
    if (value.length() > maxLength) {
      // Keeps maxLength - 1 characters plus one ellipsis, so the result is exactly maxLength long:
      // "abcdef" with 4 gives "abc…". A maxLength of 0 with non-empty input makes substring throw.
      value = value.substring(0, maxLength - 1) + "\u2026";
    }
    return value;
  }
}
