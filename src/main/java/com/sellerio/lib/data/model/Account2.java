/*
 * Row model for the account table with an id and a jid, read from a cursor by column position and
 * written through putField.
 */
package com.sellerio.lib.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellerio.lib.data.base.IdTableSpec;
import com.sellerio.lib.data.base.KeyedValuesBuilder;
import com.sellerio.lib.data.base.TableSchema;
import com.sellerio.sdk.utils.CursorUtils;

public class Account2 extends KeyedValuesBuilder {

	/**
	 * fromCursor reads by position, so this order must match the projection used in queries.
	 */
	public static final String[] columns = {"_id", "jid"};
	public static final IdTableSpec table = new IdTableSpec() {
		@Override
		public String getTableName() {
			return "account";
		}

		@Override
		public String[] getColumns() {
			return Account2.columns;
		}

		@Override
		public String getIdColumn() {
			return "_id";
		}
	};

	public long id;
	public String jid;

	@Override
	protected TableSchema getSchema() {
		return this.getRowSchema();
	}

	@Override
	public long getRowId() {
		return this.id;
	}

	@Override
	public void setRowId(long id) {
		this.id = id;
	}

	@Override
	protected IdTableSpec getRowSchema() {
		return table;
	}

	public static Account2 fromCursor(Cursor c) {
		return Account2.fromCursor(c, 0);
	}

	public static Account2 fromCursor(Cursor c, int offset) {
		// A null first column, the id, means no account and yields null.
		if (!CursorUtils.isValid(c) || c.isNull(offset))
			return null;
		final Account2 account = new Account2();
		// offset is the id column; offset 3 reads the id from column 3 and the jid from column 4.
		account.id = c.getLong(offset++);
		account.jid = c.getString(offset++);
		return account;
	}

	@Override
	protected void putField(ContentValues values, String name) {
		// Only jid is writable; the _id column is not handled, and any other name throws.
		switch (name) {
			case "jid":
				values.put("jid", this.jid);
				break;
			default:
				throw new IllegalArgumentException("unsupported column: " + name);
		}
	}

	@Override
	public ContentValues valuesFor(String... columns) {
		throw new UnsupportedOperationException("not implemented");
	}

}
