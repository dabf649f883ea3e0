/*
 * Helpers for reading Android Cursor rows. readAll drains and closes a cursor through an
 * ItemReader, and isValid checks that there is a current row. The getters map SQL NULL to null or
 * to a caller-supplied default.
 */
package com.sellerio.sdk.utils;

import android.database.Cursor;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CursorUtils {

    public interface ItemReader<TItem> {
        TItem read(Cursor c);
    }

    /**
     * A null cursor gives an empty list. Otherwise rows are read from the current position onward
     * with moveToNext, so pass a cursor still before its first row, or every row up to the current
     * one is skipped.
     */
    public static <TItem> List<TItem> readAll(Cursor c, ItemReader<TItem> reader) {
        final List<TItem> items;
        if (c == null) {
            items = new ArrayList<>(0);
        }
        else {
            try {
                int count = c.getCount();
                items = new ArrayList<>(count);
                while (c.moveToNext()) {
                    TItem item = reader.read(c);
                    items.add(item);
                }
            } finally {
                // The cursor is closed even when the reader throws, so callers must not use it
                // afterwards.
                c.close();
            }
        }
        return items;
    }

    /**
     * True when the cursor is open and on a row. A cursor still before its first row is moved to it,
     * so an empty cursor gives false.
     */
    public static boolean isValid(Cursor c) {
        if (c == null || c.isClosed()) {
            return false;
        }
        if (c.isBeforeFirst()) {
            return c.moveToFirst();
        }
        return !c.isAfterLast();
    }

    public static Long getLongOrNull(Cursor c, int index) {
        return c.isNull(index) ? null : c.getLong(index);
    }

    public static long getLongOrDefault(Cursor c, int index, long defaultValue) {
        return c.isNull(index) ? defaultValue : c.getLong(index);
    }

    /**
     * Booleans are stored as integers, and any nonzero value reads as true.
     */
    public static Boolean getBooleanOrNull(Cursor c, int index) {
        return c.isNull(index) ? null : c.getInt(index) != 0;
    }

    public static boolean getBooleanOrDefault(Cursor c, int index, boolean defaultValue) {
        return c.isNull(index) ? defaultValue : c.getInt(index) != 0;
    }

    /**
     * The column holds epoch milliseconds; NULL gives null.
     */
    public static DateTime getDateTime(Cursor c, int index) {
        return c.isNull(index) ? null : new DateTime(c.getLong(index));
    }
}
