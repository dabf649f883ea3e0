/*
 * TableContentPath whose item uri building and id parsing are overridden only to delegate
 * unchanged to the superclass.
 */
package com.sellerio.lib.data.base;

import android.net.Uri;

public class TableUri extends TableContentPath {

	public TableUri(String authority, String path) {
		super(authority, path);
	}

	@Override
	public Uri getItemUri(long id) {
		return super.getItemUri(id);
	}

	@Override
	public long parseId(Uri uri) {
		return super.parseId(uri);
	}

}
