/*
 * EntityDao for User rows that adds lookups by lists of ids and jids, creation of missing users,
 * bulk insert and narrow column updates. List lookups build IN clauses as literal SQL text, with
 * jid quotes escaped through joinQuoted. Single-row writes go through the EntityDao item uri.
 */
package com.sellerio.lib.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sellerio.lib.data.base.EntityDao;
import com.sellerio.lib.data.base.KeyedValuesBuilder;
import com.sellerio.lib.data.base.TableUri;
import com.sellerio.lib.data.base.ValuesBuilder;
import com.sellerio.sdk.utils.CursorUtils;
import com.sellerio.lib.util.EmailUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserDao extends EntityDao<User> {

	public UserDao(Context context, TableUri uri) {
		super(context, User.table, uri);
	}

	@Override
	protected User fromCursor(Cursor c) {
		return this.parseUser(c);
	}

	@Override
	public boolean deleteEntity(User obj) {
		// Routed through deleteUser, so an override of deleteUser also covers deleteEntity.
		return this.deleteUser(obj);
	}

	public boolean deleteUser(User obj) {
		return super.deleteEntity(obj);
	}

	public List<User> findByIds(Collection<Long> ids) {
		// Ids are written inline: ids 3 and 5 give "_id IN (3,5)".
		final String selection = "_id IN (" + TextUtils.join(",", ids) + ")";
		return this.findAllWhere(selection, (String[]) null);
	}

	public User findByJid(String jid) {
		return (User) this.findByColumn("jid", jid);
	}

	public List<User> findByJids(Collection<String> jids) {
		// The outer quotes here and the inner ones from joinQuoted turn each jid into a quoted
		// literal.
		final String selection = "jid IN ('" + joinQuoted(jids) + "')";
		return this.findAllWhere(selection, (String[]) null);
	}

	public List<Long> findIdsByJids(Collection<String> jids) {
		final String selection = "jid IN ('" + joinQuoted(jids) + "')";
		// Only distinct ids are selected, and each is read from column 0 of its row.
		final Cursor cursor = this.queryColumns(selection, null, new String[]{"DISTINCT _id"});

		return CursorUtils.readAll(cursor, new CursorUtils.ItemReader<Long>() {
			@Override
			public Long read(Cursor cursor) {
				return this.parseId(cursor);
			}

			public Long parseId(Cursor cursor) {
				return cursor.getLong(0);
			}
		});
	}

	public User findOrCreate(String jid) {
		return this.findOrCreate(jid, (String) null);
	}

	public User findOrCreate(String jid, String name) {
		// Looks the jid up first and inserts only when no user has it.
		final User user = this.findByJid(jid);
		return (user == null ? this.createUser(jid, name) : user);
	}

	public User createUser(String jid, String name) {
		final User user = new User();
		user.jid = jid;
		// An empty or null name falls back to the local part of the jid.
		user.name = (TextUtils.isEmpty(name) ? EmailUtils.getLocalPart(jid) : name);
		// insert fills user.id from the new row's uri.
		this.insert(user);
		return user;
	}

	public int insertAll(Collection<User> users) {
		final ContentValues[] allValues = new ContentValues[users.size()];

		int i = 0;
		// Each user contributes all of its values; unlike insert, the users' row ids are not set
		// afterwards.
		for (final User user : users)
			allValues[i++] = user.toValues();

		final Uri bulkUri = this.getUri().getContentUri();
		return this.getResolver().bulkInsert(bulkUri, allValues);
	}

	public void updateLastOnlineTime(User user) {
		final ContentValues values = new ContentValues();
		// Writes only this one column, addressed by user.id.
		values.put("last_online_time", (user.lastOnlineTime != null ? user.lastOnlineTime.getMillis() : null));
		this.updateById(user.id, values);
	}

	/**
	 * Writes the named columns of the user; null names are skipped.
	 */
	public void saveUser(User user, String... columns) {
		List<String> named = new ArrayList<>();
		for (String column : columns) {
			if (column != null) {
				named.add(column);
			}
		}
		updateColumns(user, named);
	}

	protected User parseUser(Cursor c) {
		return User.fromCursor(c);
	}

	// Joins the values for a quoted SQL list, doubling single quotes inside them
	private static String joinQuoted(Collection<String> values) {
		final List<String> escaped = new ArrayList<>(values.size());
		for (final String value : values)
			escaped.add(String.valueOf(value).replace("'", "''"));
		// Values a and it's give a','it''s, which the callers wrap in outer quotes.
		return TextUtils.join("','", escaped);
	}

}
