/*
 * Static helpers for varargs and arrays: picking the first non-null argument, searching a long
 * array, and converting lists to string arrays and string arrays to long arrays.
 */
package com.sellerio.lib.util;

import java.util.List;

public class ArrayUtils {
  @SafeVarargs
  public static <T> T requireFirstNonNull(T... args) {
    T val = firstNonNull(args);
    if (val == null) {
      // firstNonNull also returns null when no arguments are passed, so an empty call throws too.
      throw new IllegalArgumentException("all arguments are null");
    }
    return val;
  }

  @SafeVarargs
  public static <T> T firstNonNull(T... args) {
    for (T arg : args) {
      if (arg != null) {
        return arg;
      }
    }
    return null;
  }

  /**
   * Linear scan returning the first matching index, or -1 when the value is absent or the array is
   * empty.
   */
  public static int indexOf(long[] list, long value) {
    for (int i =0; i < list.length; i++) {
      long element = list[i];
      if (element == value) {
        return i;
      }
    }
    return -1;
  }

  public static <T> boolean isNotEmpty(T[] array) {
    return array != null && array.length > 0;
  }

  public static String[] toStringArray(List<String> ids) {
    String[] array = new String[ids.size()];
    return ids.toArray(array);
  }

  public static long[] toLongArray(String[] ids) {
    long[] array = new long[ids.length];
    for (int i=0; i<ids.length; ++i) {
      // Any id that is not a decimal long makes Long.valueOf throw NumberFormatException.
      array[i] = Long.valueOf(ids[i]);
    }
    return array;
  }
}
