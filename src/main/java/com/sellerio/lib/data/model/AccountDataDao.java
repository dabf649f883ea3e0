/*
 * Repository for account_data rows, used to store settings and delete them by name.
 */
package com.sellerio.lib.data.model;

import android.content.Context;
import android.database.Cursor;

import com.sellerio.lib.data.base.Repository;
import com.sellerio.lib.data.base.TableContentPath;
import com.sellerio.lib.data.base.ValuesBuilder;

public class AccountDataDao extends Repository<AccountData> {

	@Override
	protected AccountData fromCursor(Cursor c) {
		return this.parseAccountData(c);
	}

	public AccountDataDao(Context context, TableContentPath uri) {
		super(context, AccountData.table, uri);
	}

	public void put(String name, String value) {
		// Always inserts; this method never looks for or updates an existing row with the same
		// name.
		final AccountData data = new AccountData(name, value);
		super.insert(data);
	}

	public boolean deleteByName(String name) {
		// The name is bound as a selection argument; true when at least one row was deleted.
		return this.deleteWhere("name=?", new String[]{name}) > 0;
	}

	protected AccountData parseAccountData(Cursor c) {
		return AccountData.fromCursor(c);
	}

}
