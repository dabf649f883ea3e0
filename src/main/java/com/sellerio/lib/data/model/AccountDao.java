/*
 * EntityDao for Account2 rows that parses results with Account2.fromCursor and adds a lookup by
 * jid.
 */
package com.sellerio.lib.data.model;

import android.content.Context;
import android.database.Cursor;

import com.sellerio.lib.data.base.EntityDao;
import com.sellerio.lib.data.base.TableUri;
import com.sellerio.lib.data.base.ValuesBuilder;

public class AccountDao extends EntityDao<Account2> {

	@Override
	protected Account2 fromCursor(Cursor c) {
		return this.parseAccount(c);
	}

	public AccountDao(Context context, TableUri uri) {
		super(context, Account2.table, uri);
	}

	public Account2 findByJid(String jid) {
		// Exact match on the jid column through Repository.findByColumn.
		return this.findByColumn("jid", jid);
	}

	protected Account2 parseAccount(Cursor c) {
		return Account2.fromCursor(c);
	}

}
