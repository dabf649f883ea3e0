/*
 * Cursor wrapper whose subclasses build a ChatDetails from the current row.
 */
package com.sellerio.lib.data.model;

import android.database.Cursor;
import android.database.CursorWrapper;

public abstract class ChatDetailsCursor extends CursorWrapper {
    public ChatDetailsCursor(Cursor cursor) {
        super(cursor);
    }

    public abstract ChatDetails getDetails();
}
