/*
 * Loads a cursor through CursorLoader and can pass each loaded cursor through a transformer on the
 * background thread before delivery. The order clause built from sort keys, direction, limit and
 * offset becomes the loader's sort order, so paging travels to the content provider inside that
 * string. Content-change reloads can be switched off, and the most recently delivered cursor is
 * held until reset.
 */
package com.sellerio.lib.androidex;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.util.SqlHelper;

/**
* A {@link CursorLoader} whose loaded cursor may be passed through a
* {@link CursorTransformer}. The last delivered cursor is retained.
*
* Content change notifications can be suppressed with
* {@link #setContentChangeEnabled}.
*/
public class FilteredCursorLoader extends CursorLoader {

    private CursorTransformer transformer;
    private Cursor lastCursor;

    private boolean contentChangeEnabled = true;

    private String [] sortKeys;
    private boolean ascending;
    private int limit;
    private int offset;

    public FilteredCursorLoader(
            Context context,
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String[] sortKeys,
            boolean ascending,
            int limit,
            int offset) {

        // The helper receives the negation of ascending; the short constructors pass null keys,
        // ascending false, and 0 for limit and offset.
        super(context, uri, projection, selection, selectionArgs,
                SqlHelper.buildOrderClause(sortKeys, !ascending, limit, offset));

        this.sortKeys = sortKeys;
        this.ascending = ascending;
        this.limit = limit;
        this.offset = offset;
    }

    public FilteredCursorLoader(Context context, Uri uri) {
        this(context, uri, null, null, null);
    }

    public FilteredCursorLoader(
            Context context,
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs) {
        this(context, uri, projection, selection, selectionArgs, null, false, 0, 0);
    }

    public void setTransformer(CursorTransformer transformer) {
        this.transformer = transformer;
    }

    public void setContentChangeEnabled(boolean contentChangeEnabled) {
        this.contentChangeEnabled = contentChangeEnabled;
    }

    @Override
    public void onContentChanged() {
        // While disabled, a change notice is dropped, not queued: re-enabling does not reload
        // until another change arrives.
        if (contentChangeEnabled) {
            super.onContentChanged();
        }
    }

    @Override
    public Cursor loadInBackground() {
        Cursor result = super.loadInBackground();
        // A null load or an unset transformer passes the cursor through unchanged.
        if (result != null && transformer != null) {
            return transformer.transform(result);
        } else {
            return result;
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // Recorded before super hands the cursor on; onReset clears it again.
        lastCursor = cursor;
        super.deliverResult(cursor);
    }

    @Override
    protected void onReset() {
        lastCursor = null;
        super.onReset();
    }

    public int getLimit() {
        return limit;
    }
}
