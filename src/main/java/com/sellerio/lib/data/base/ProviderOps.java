/*
 * Contract for a table handler inside a content provider: attach registers its uri patterns, and
 * each operation receives an int code for the incoming uri plus the usual ContentProvider
 * arguments. Implementations compare that code with the codes from their own registrations to
 * choose behaviour.
 */
package com.sellerio.lib.data.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.androidex.UriCodeRegistry;

public interface ProviderOps {

	public void attach(UriCodeRegistry registry);

	public int updateRows(int code, final Uri queryUri, final ContentValues values, String selection, final String selectionArgs[]);

	public int deleteRows(int code, Uri queryUri, String selection, final String[] selectionArgs);

	public int bulkInsert(int code, Uri queryUri, ContentValues[] values);

	public Cursor queryRows(int code, Uri queryUri, String[] projection, String selection, final String[] selectionArgs, final String sortOrder);

	public Uri insertRow(int code, Uri queryUri, ContentValues values);

}
