package com.sellerio.lib.androidex;

import android.database.Cursor;

/**
 * Used in conjunction with {@link FilteredCursorLoader} to transform the
 * cursor it loads.
 */
public interface CursorTransformer {

    /**
     * Used to transform the {@code result} cursor into the cursor that will be
     * used by the actual loader.
     *
     * @param result
     * @return
     */
    public Cursor transform(Cursor result);

    /**
     * Default transformer that wraps every loaded cursor in a KeepOpenCursor.
     */
    static class DefaultCursorTransformer implements CursorTransformer {

        @Override
        public Cursor transform(Cursor result) {
            return wrap(result);
        }

        /**
         * Exposes the KeepOpenCursor type, which transform hides behind Cursor.
         */
        public KeepOpenCursor wrap(Cursor result) {
            return new KeepOpenCursor(result);
        }
    }
}
