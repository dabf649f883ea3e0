package com.sellerio.lib.core;

import com.sellerio.lib.data.model.Account2;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.data.model.User;
import com.sellerio.sdk.utils.Preconditions;

/**
 * The signed-in account: its user row, its account row and its settings.
 */
public class UserSession {
	private final User user;
	private final Account2 account;
	private final AppSettings settings;

	public UserSession(User user, Account2 account, AppSettings settings) {
		this.user = Preconditions.checkNotNull(user);
		this.account = Preconditions.checkNotNull(account);
		this.settings = Preconditions.checkNotNull(settings);
	}

	public User getUser() {
		return user;
	}

	public long getUserId() {
		return user.id;
	}

	public String getJid() {
		return account.jid;
	}

	/**
	 * The account settings, whose history and hide values are the defaults of each chat.
	 */
	public AppSettings getChatDefaults() {
		return settings;
	}

	public AppSettings getPreferences() {
		return settings;
	}
}
