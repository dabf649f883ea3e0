package com.sellerio.lib.core;

import com.sellerio.lib.data.model.Account2;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.data.model.User;
import com.sellerio.sdk.utils.Preconditions;

/**
 * The signed-in user's session: the user's own record, the open account, its settings, its key
 * store and its theme. Built by SessionManager on sign in and on session restore.
 */
public class UserSession {
	private final User user;
	private final Account2 account;
	private final AppSettings settings;
	private final KeyStore keys;
	private final ThemeColorizer colorizer;

	public UserSession(User user, Account2 account, AppSettings settings, KeyStore keys,
					   ThemeColorizer colorizer) {
		this.user = Preconditions.checkNotNull(user);
		this.account = Preconditions.checkNotNull(account);
		this.settings = Preconditions.checkNotNull(settings);
		this.keys = keys;
		this.colorizer = colorizer;
	}

	public User getUser() {
		return user;
	}

	public long getUserId() {
		return user.id;
	}

	/**
	 * The account's jid, which is also its id on the chat backend.
	 */
	public String getJid() {
		return account.jid;
	}

	public AppSettings getSettings() {
		return settings;
	}

	public KeyStore getKeys() {
		return keys;
	}

	public ThemeColorizer getColorizer() {
		return colorizer;
	}
}
