/*
 * Wraps a cursor so that close() can be turned into a no-op with setKeepOpen(true).
 */
package com.sellerio.lib.androidex;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Prevents accidentally closing for some Cursor.
 */
public class KeepOpenCursor extends CursorWrapper {
    private boolean keepOpen;

    public KeepOpenCursor(Cursor delegate) {
        super(delegate);
        keepOpen = false;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    @Override
    public void close() {
        // Starts false, so by default close reaches the wrapped cursor.
        if (!keepOpen) {
            super.close();
        }
    }
}
