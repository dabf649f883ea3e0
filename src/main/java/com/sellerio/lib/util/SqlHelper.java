/*
 * Helpers for SQL run through SQLCipher: LIKE patterns with escaped wildcards, a probe for whether
 * a table has a column, binds that write NULL for a null value, and a tail of ordering columns
 * with LIMIT and OFFSET.
 */
package com.sellerio.lib.util;

import android.database.Cursor;
import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public final class SqlHelper {
    public static String toLikePattern(String value) {
        return toLikePattern(value, true);
    }

    public static String toLikePattern(String value, boolean forward) {
        // The single flag sets both sides, so false yields an escaped exact match with no
        // wildcards.
        return toLikePattern(value, forward, forward);
    }

    public static String toLikePattern(String value, boolean forward, boolean reverse) {
        // Backslash is escaped first so the backslashes added for % and _ are not doubled; the
        // query must declare ESCAPE '\' for them to match literally. Example: "50%_off" with both
        // flags gives "%50\%\_off%".
        String sanitized = value.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");

        if(forward) {
            sanitized = "%" + sanitized;
        }

        if(reverse) {
            sanitized += "%";
        }

        return sanitized;
    }

    public static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the table's column names.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            return cursor.getColumnIndex(columnName) != -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void bindOptionalLong(SQLiteStatement statement, int position, Long value) {
        if (value != null) {
            statement.bindLong(position, value);
        } else {
            statement.bindNull(position);
        }
    }

    public static void bindOptionalString(SQLiteStatement statement, int position, String value) {
        if (value != null) {
            statement.bindString(position, value);
        } else {
            statement.bindNull(position);
        }
    }

    public static String buildOrderClause(String[] orderColumns, boolean descending, int limit, int offset) {
        String orderClause = "";
        if (ArrayUtils.isNotEmpty(orderColumns)) {
            // The direction is appended once at the end, so ["a","b"] descending gives "a,b DESC",
            // where only b is explicitly descending and a uses SQL's default ascending order.
            orderClause += TextUtils.join(",", orderColumns) + (descending ? " DESC" : " ASC");
        }

        // A zero or negative limit or offset is left out.
        if(limit > 0) {
            orderClause += " LIMIT " + limit;
        }

        if(offset > 0) {
            orderClause += " OFFSET " + offset;
        }

        // Returns null instead of "" when there are no columns, limit or offset.
        return TextUtils.isEmpty(orderClause) ? null : orderClause;
    }
}
