package com.sellerio.lib.core;

import android.content.Context;

import com.sellerio.sdk.crypto.CryptoManager;
import com.sellerio.sdk.utils.PrivatePreferences;

/**
 * The signed-in account's login: ids, name, password and API tokens, plus the device flags. A
 * persistent login is stored (secrets encrypted) and survives a restart; any other login lives in
 * memory only, so nothing of it is saved.
 */
public class AccountStore {
	private static final String USER_ID = "user_id";
	private static final String ALIAS_ID = "alias_id";
	private static final String LOCAL_PART = "local_part";
	private static final String DOMAIN = "domain";
	private static final String PASSWORD = "password";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String LOCKED = "locked";
	private static final String UPDATE_POSTPONED_AT = "update_postponed_at";

	private final PrivatePreferences preferences;

	private String userId;
	private String aliasId;
	private String localPart;
	private String domain;
	private String password;
	private String accessToken;
	private String refreshToken;

	public AccountStore(Context context, CryptoManager cryptoManager) {
		preferences = new PrivatePreferences(
				context.getSharedPreferences("com.sellerio.lib.core.AccountStore", Context.MODE_PRIVATE),
				cryptoManager);
		userId = preferences.getString(USER_ID, null);
		aliasId = preferences.getString(ALIAS_ID, null);
		localPart = preferences.getString(LOCAL_PART, null);
		domain = preferences.getString(DOMAIN, null);
		password = preferences.getPrivateString(PASSWORD, null);
		accessToken = preferences.getPrivateString(ACCESS_TOKEN, null);
		refreshToken = preferences.getPrivateString(REFRESH_TOKEN, null);
	}

	public synchronized void saveLogin(String userId, String aliasId, String localPart, String domain,
									   String password, String accessToken, String refreshToken,
									   boolean persistent) {
		this.userId = userId;
		this.aliasId = aliasId;
		this.localPart = localPart;
		this.domain = domain;
		this.password = password;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		if (persistent) {
			write();
		}
	}

	/**
	 * Forgets the login, in memory and stored.
	 */
	public synchronized void clearSavedAccount() {
		userId = null;
		aliasId = null;
		localPart = null;
		domain = null;
		password = null;
		accessToken = null;
		refreshToken = null;
		write();
	}

	private void write() {
		preferences.edit()
				.putString(USER_ID, userId)
				.putString(ALIAS_ID, aliasId)
				.putString(LOCAL_PART, localPart)
				.putString(DOMAIN, domain)
				.putPrivateString(PASSWORD, password)
				.putPrivateString(ACCESS_TOKEN, accessToken)
				.putPrivateString(REFRESH_TOKEN, refreshToken)
				.apply();
	}

	/**
	 * The backend user id of the signed-in account, or null when signed out.
	 */
	public synchronized String getSavedAccount() {
		return userId;
	}

	/**
	 * The stored access token: null unless a persistent login was saved.
	 */
	public String getSavedToken() {
		return preferences.getPrivateString(ACCESS_TOKEN, null);
	}

	/**
	 * The stored account name (user@domain), or null.
	 */
	public String getSavedAccountName() {
		String storedLocalPart = preferences.getString(LOCAL_PART, null);
		String storedDomain = preferences.getString(DOMAIN, null);
		return storedLocalPart == null || storedDomain == null ? null : storedLocalPart + "@" + storedDomain;
	}

	/**
	 * The one rule for "signed in": a user session exists or is restored from the saved login.
	 */
	public boolean isLoggedIn() {
		return CoreManager.getInstance().getSessionManager().tryRestoreSession();
	}

	/**
	 * Called before the login form shows: a login left that restores no session is dropped, so
	 * the form starts from a signed-out state.
	 */
	public void prepareLogin() {
		if (getSavedAccount() != null) {
			clearSavedAccount();
		}
	}

	public synchronized String getAliasId() {
		return aliasId;
	}

	public synchronized String getUsername() {
		return localPart == null || domain == null ? null : localPart + "@" + domain;
	}

	public synchronized String getPassword() {
		return password;
	}

	/**
	 * The account's name for the SIP service, user@domain.
	 */
	public String getUser() {
		return getUsername();
	}

	public synchronized String getHost() {
		return domain;
	}

	public synchronized String getDomain() {
		return domain;
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	/**
	 * The access token after the latest refresh.
	 */
	public String getLatestAccessToken() {
		return getAccessToken();
	}

	public synchronized void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		if (getSavedToken() != null) {
			preferences.putPrivateString(ACCESS_TOKEN, accessToken);
		}
	}

	public synchronized String getRefreshToken() {
		return refreshToken;
	}

	public synchronized void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
		if (getSavedToken() != null) {
			preferences.putPrivateString(REFRESH_TOKEN, refreshToken);
		}
	}

	/**
	 * Nothing records sync progress here, so a sync is never known to be pending and the data is
	 * never known to be up to date.
	 */
	public boolean isSyncPending() {
		return false;
	}

	public boolean isUpToDate() {
		return false;
	}

	public boolean isLocked() {
		return preferences.getBoolean(LOCKED, false);
	}

	public void setLocked(boolean locked) {
		preferences.putValue(LOCKED, locked);
	}

	public void setUpdatePostponedAt(long time) {
		preferences.putValue(UPDATE_POSTPONED_AT, time);
	}
}
