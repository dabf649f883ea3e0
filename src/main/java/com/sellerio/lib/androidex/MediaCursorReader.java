/*
 * Reads text columns by name from the cursor's current row; it never moves the cursor, so the
 * caller positions it first, and the require variants pass the value through checkNotNull.
 */
package com.sellerio.lib.androidex;

import android.database.Cursor;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

public class MediaCursorReader {
    private final Cursor cursor;

    public MediaCursorReader(Cursor cursor) {
        this.cursor = checkNotNull(cursor);
    }

    public String getLocalUri() {
        // The column index is looked up again on every call.
        int index = cursor.getColumnIndex("local_uri");
        return cursor.getString(index);
    }

    public String requireLocalUri() {
        return checkNotNull(getLocalUri());
    }

    public String getMediaType() {
        int index = cursor.getColumnIndex("media_type");
        return cursor.getString(index);
    }

    public String requireMediaType() {
        return checkNotNull(getMediaType());
    }

    public String getTitle() {
        int index = cursor.getColumnIndex("title");
        return cursor.getString(index);
    }
}
