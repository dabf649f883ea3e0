/*
 * Name and value pair stored in the account_data table, built from a cursor by position and
 * written through putField. It carries no row id, so the DAO deletes rows by name instead of by
 * key.
 */
package com.sellerio.lib.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellerio.lib.data.base.TableSchema;
import com.sellerio.lib.data.base.ValuesBuilder;
import com.sellerio.sdk.utils.CursorUtils;
import com.sellerio.sdk.utils.Preconditions;

public class AccountData extends ValuesBuilder {

	public static final String[] columns = {"name", "value"};
	public static final TableSchema table = new TableSchema() {
		@Override
		public String getTableName() {
			return "account_data";
		}

		@Override
		public String[] getColumns() {
			return AccountData.columns;
		}
	};

	private final String name;
	private final String value;

	public AccountData(String name, String value) {
		// The name is required; a null value is allowed and stored as null.
		this.name = Preconditions.checkNotNull(name);
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	protected TableSchema getSchema() {
		return table;
	}

	public static AccountData fromCursor(Cursor cursor) {
		// There is no null check on the first column, so a row with a null name fails in the
		// constructor.
		if (!CursorUtils.isValid(cursor))
			return null;

		int offset = 0;
		final String name = cursor.getString(offset++);
		final String value = cursor.getString(offset++);
		return new AccountData(name, value);
	}

	@Override
	protected void putField(ContentValues values, String name) {
		switch (name) {
			case "name":
				values.put("name", this.name);
				break;
			case "value":
				values.put("value", this.value);
				break;
			default:
				throw new IllegalArgumentException("unsupported column: " + name);
		}
	}

}
