/*
 * SqlTableHandler that confines queries, updates and deletes to the row whose id is in the uri,
 * for uris that match its TableUri path pattern. registerUris stores the code for that pattern,
 * and each call compares against it. Other codes pass straight to the superclass.
 */
package com.sellerio.lib.data.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.sdk.utils.Preconditions;

public class ScopedProvider extends SqlTableHandler {

	private final IdTableSpec idSpec;
	private final TableUri tableUri;
	/**
	 * Code the registry returned for the scoped pattern; it stays 0 until registerUris has run.
	 */
	private int scopedCode;

	@Override
	public ContentPath getTable() {
		return getUri();
	}

	@Override
	public TableContentPath getTablePath() {
		return getUri();
	}

	public ScopedProvider(TableUri tableUri, IdTableSpec idSpec, DbAccess dbAccess) {
		this(tableUri, idSpec, dbAccess, null);
	}

	public ScopedProvider(TableUri tableUri, IdTableSpec idSpec, DbAccess dbAccess, Integer messageId) {
		super(tableUri, idSpec, dbAccess, messageId);
		this.tableUri = Preconditions.checkNotNull(tableUri);
		this.idSpec = Preconditions.checkNotNull(idSpec);
	}

	public TableUri getUri() {
		return (TableUri) super.getTablePath();
	}

	@Override
	protected void registerUris(UriCodeRegistry registry, ContentPath table) {
		super.registerUris(registry, table);
		// The superclass registrations come first, then the scoped pattern gets its own code.
		this.scopedCode = registry.addUri(this.tableUri.getAuthority(), this.tableUri.getPathPattern());
	}

	@Override
	public Cursor queryRows(int code, Uri queryUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (code == this.scopedCode)
			selection = this.accountSelection(queryUri, selection);
		return super.queryRows(code, queryUri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	protected Uri resultUri(Uri queryUri, long id) {
		// Ids of zero or below yield no result uri.
		if (id > 0) {
			return this.tableUri.getItemUri(id);
		} else {
			return null;
		}
	}

	@Override
	public int updateRows(int code, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (code == this.scopedCode)
			selection = this.accountSelection(uri, selection);
		return super.updateRows(code, uri, values, selection, selectionArgs);
	}

	@Override
	public int deleteRows(int code, Uri uri, String selection, String[] selectionArgs) {
		if (code == this.scopedCode)
			selection = this.accountSelection(uri, selection);
		return super.deleteRows(code, uri, selection, selectionArgs);
	}

	// Restricts the selection to the id parsed from the uri
	private String accountSelection(Uri uri, String selection) {
		final long accountId = this.tableUri.parseId(uri);
		// Example: id 7 with selection "name = ?" gives "_id = 7 AND (name = ?)". The parentheses
		// keep an OR in the caller's clause inside the restriction, and because the id is written
		// inline, selectionArgs keep their positions.
		return this.idSpec.getIdColumn() + " = " + accountId + ((TextUtils.isEmpty(selection)) ? "" : " AND (" + selection + ")");
	}

	@Override
	protected void notifyDelete(int code, Uri uri) {
		if (code == this.scopedCode)
			uri = this.tableUri.getContentUri();
		super.notifyDelete(code, uri);
	}

}
