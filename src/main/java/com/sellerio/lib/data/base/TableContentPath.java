/*
 * Table path whose getContentUri is public, so the whole table can be addressed.
 */
package com.sellerio.lib.data.base;

import android.net.Uri;

public class TableContentPath extends ContentPath {

    public TableContentPath(String authority, String path) {
        super(authority, path);
    }

    @Override
    public Uri getContentUri() {
        return super.getContentUri();
    }

}
