/*
 * Wraps an optional cursor for a RecyclerView adapter; with no cursor the item count is 0.
 */
package com.sellerio.lib.androidex;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<TViewHolder extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<TViewHolder> {

    private Cursor cursor;

    public Cursor getCursor() {
        return cursor;
    }

    public Cursor getOpenCursor() {
        if (cursor == null || cursor.isClosed()) {
            return null;
        } else {
            return cursor;
        }
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Returns the replaced cursor unclosed, leaving closing to the caller; passing the current
     * cursor again returns null and notifies nothing.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = null;
        if (cursor != newCursor) {
            oldCursor = cursor;
            cursor = newCursor;
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    public Cursor moveCursorTo(int position) {
        // Null also means a closed cursor or a position moveToPosition rejects, such as one past
        // the last row.
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }

        return cursor;
    }
}
