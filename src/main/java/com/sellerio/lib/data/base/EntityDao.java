/*
 * Generic data access for entity tables whose rows are addressed by a numeric id, built on
 * Repository and the Android ContentResolver. Each single-row operation turns the id into an item
 * uri through TableUri and sends the query, update or delete to that uri. Insert writes the new
 * row id back into the entity. Subclasses supply row parsing through fromCursor and the schema
 * through the constructor.
 */
package com.sellerio.lib.data.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public abstract class EntityDao<T extends KeyedValuesBuilder> extends Repository<T> {

	@Override
	public TableContentPath getTable() {
		return this.getUri();
	}

	public EntityDao(Context context, TableSchema table, TableUri uri) {
		super(context, table, uri);
	}

	public TableUri getUri() {
		return (TableUri) super.getTable();
	}

	public T findById(long id) {
		T obj = null;

		final Uri uri = this.getUri().getItemUri(id);
		final String[] columns = this.getSchema().getColumns();
		// The id travels only in the item uri; no selection is added.
		final Cursor cursor = this.getResolver().query(uri, columns, null, null, null);

		if (cursor != null) {
			try {
				// The cursor is closed in the finally block even when parsing throws; a null
				// cursor leaves the result null.
				obj = (T) this.fromCursor(cursor);
			} finally {
				cursor.close();
			}
		}

		return obj;
	}

	public T getById(long id) {
		final T obj = this.findById(id);
		// Same lookup as findById, but a missing row fails in Preconditions.checkNotNull instead
		// of returning null.
		return Preconditions.checkNotNull(obj);
	}

	@Override
	public Uri insert(T obj) {
		final Uri uri = super.insert(obj);
		if (uri != null) {
			// The id parsed from the returned uri becomes the entity's row id, so later updates
			// and deletes by getRowId reach this row; a null uri leaves the id untouched.
			final long id = this.getUri().parseId(uri);
			obj.setRowId(id);
		}
		return uri;
	}

	protected boolean updateById(long id, ContentValues values) {
		return this.updateById(id, values, null, null);
	}

	protected boolean updateById(long id, ContentValues values, String selection, String[] selectionArgs) {
		final Uri uri = this.getUri().getItemUri(id);
		// True when the provider reports at least one changed row.
		return this.getResolver().update(uri, values, selection, selectionArgs) > 0;
	}

	protected boolean updateWhere(T obj, String[] columns, String selection, String[] selectionArgs) {
		final ContentValues values = obj.valuesFor(columns);
		return this.updateById(obj.getRowId(), values, selection, selectionArgs);
	}

	public void updateColumns(T obj, String... columns) {
		final ContentValues values = obj.valuesFor(columns);
		this.updateById(obj.getRowId(), values, null, null);
	}

	public void updateColumns(T obj, Collection<String> columns) {
		this.updateWhere(obj, columns.toArray(new String[columns.size()]), null, null);
	}

	public void updateAll(T obj) {
		final ContentValues values = obj.toValues();
		this.updateById(obj.getRowId(), values, null, null);
	}

	public boolean deleteEntity(T obj) {
		return this.deleteById(obj.getRowId());
	}

	public boolean deleteById(long id) {
		final Uri uri = this.getUri().getItemUri(id);
		return this.getResolver().delete(uri, null, null) > 0;
	}

}
