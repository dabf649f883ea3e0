/*
 * Runs sign-in, sign-out, session restore and push device-token registration. Sign-in, sign-out,
 * token refresh and the restore thread all hold one ReentrantLock, and their private steps assert
 * that they run off the main thread. Sign-in first signs out, then fetches and validates OAuth
 * tokens, logs in to the chat service through tokenRegistrar and saves the login. It then opens
 * the account's database and builds a UserSession before posting SessionStartedEvent. Sign-out
 * revokes the access token, clears the saved account, logs out of chat and tears the session down.
 */
package com.sellerio.lib.core;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sellerio.eventbus.EventBus;
import com.sellerio.lib.data.DatabaseManager;
import com.sellerio.lib.data.model.Account2;
import com.sellerio.lib.data.model.AccountData;
import com.sellerio.lib.data.model.AccountDao;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.model.SessionClosedEvent;
import com.sellerio.lib.model.EmptyRecordF;
import com.sellerio.lib.model.SessionStartedEvent;
import com.sellerio.lib.rest.api.GetTokensBody;
import com.sellerio.lib.rest.api.GetTokensResponse;
import com.sellerio.lib.rest.api.exception.NetworkException;
import com.sellerio.lib.rest.api.exception.UnauthorizedException;
import com.sellerio.lib.util.EmailUtils;
import com.sellerio.lib.util.LocaleUtils;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.Tasks;
import com.sellerio.sdk.backend.exception.CommunicationException;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

import bolts.Task;

public class SessionManager {
	private final Executor executor;
	/**
	 * Held for the whole of each sign-in, sign-out, token refresh or restore, so these never
	 * interleave.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private final ChatManager tokenRegistrar;
	private final AccountStore accountStore;
	private final Context context;

	public SessionManager(Context context, Executor executor,
						  AccountStore accountStore,
						  ChatManager tokenRegistrar) {
		this.context = Preconditions.checkNotNull(context);
		this.executor = Preconditions.checkNotNull(executor);
		this.accountStore = Preconditions.checkNotNull(accountStore);
		this.tokenRegistrar = Preconditions.checkNotNull(tokenRegistrar);
	}

	/**
	 * Returns {@code true} when a user is currently signed in.
	 */
	public boolean isSignedIn() {
		// Checks only the saved account, not whether a session object exists.
		return accountStore.getSavedAccount() != null;
	}

	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Signs in by requesting access and refresh tokens from the API and
	 * saving them for later use. The sign in fails with
	 * {@link NetworkException} on network errors, with
	 * {@link AuthRejectedException} when the credentials are rejected and
	 * with {@link InvalidTokensException} when the response lacks the
	 * tokens or the user data.
	 * @param email E-mail address of the user's account.
	 * @param password Password of the user's account.
	 * @param persistentLogin {@code true} to keep the login persistent.
	 * @return {@link Task} that runs the sign in process.
	 */
	public Task<Void> signIn(final String email, final String password,
							 final boolean persistentLogin) {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				lock.lock();
				try {
					// Errors are not ignored here, so a network failure while revoking the
					// previous tokens aborts the sign-in before new credentials are sent.
					performSignOut(false);
					performSignIn(email, password, persistentLogin);
				} finally {
					lock.unlock();
				}
				return null;
			}
		};
		return Tasks.runCallable(executor, callable);
	}

	private void performSignIn(String email, String password,
							   boolean persistentLogin)
			throws NetworkException, AuthRejectedException,
			InvalidTokensException {
		MainThread.assertNotMainThread();

		GetTokensResponse response;
		try {
			// A rejected login becomes AuthRejectedException; NetworkException and
			// InvalidTokensException pass through unchanged.
			response = requestTokens(email, password);
		} catch (UnauthorizedException e) {
			throw new AuthRejectedException();
		}

		String localPart = EmailUtils.getLocalPart(email);
		String domain = EmailUtils.requireDomain(email);
		// The chat login comes before anything is saved, so if it throws, no login is stored.
		tokenRegistrar.login(email, password);

		CoreManager manager = CoreManager.getInstance();
		AccountStore store = manager.getAccountStore();
		// Taking the first alias is safe because validateTokens rejects a missing or empty alias
		// list.
		store.saveLogin(response.user.id,
				response.user.aliases.get(0).id, localPart, domain,
				password, response.oauth2.accessToken,
				response.oauth2.refreshToken, persistentLogin);
		saveAccount(email);
		manager.getEventLogger().logLoggedIn(persistentLogin);
	}

	public Task<Void> signOut(final boolean forceSignOut) {
		// Uses CoreManager's executor, not the one given to the constructor.
		Executor executor = CoreManager.getInstance().getExecutor();
		return Tasks.runCallable(executor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				lock.lock();
				try {
					performSignOut(forceSignOut);
				} finally {
					lock.unlock();
				}
				return null;
			}
		});
	}

	/**
	 * When ignoreErrors is false, a network failure is thrown before the saved account is cleared.
	 * Chat logout and clearAccount run even when no account was saved.
	 */
	private void performSignOut(boolean ignoreErrors) throws Exception {
		MainThread.assertNotMainThread();

		if (accountStore.getSavedAccount() != null) {
			try {
				revokeAccessToken();
			} catch (NetworkException e) {
				if (!ignoreErrors) {
					throw e;
				}
				e.printStackTrace();
			}
			accountStore.clearSavedAccount();
		}
		if (tokenRegistrar.isLoggedIn()) {
			tokenRegistrar.logout();
		}
		clearAccount();
	}

	////////////////////////////////////////////////////////////////////////////////

	public void refreshDeviceTokenAsync() {
		CoreManager manager = CoreManager.getInstance();
		Executor executor = manager.getExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Failures are only printed; the caller is never told of them.
				lock.lock();
				try {
					// Requests queued together register once: the first saves the token and clears the flag.
					if (isSignedIn() && manager.getTokenStore().isRefreshRequired()) {
						registerDeviceToken();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					lock.unlock();
				}
			}
		});
	}

	private void registerDeviceToken() throws Exception {
		// Nothing happens unless the Play Services availability check returns zero. A null token
		// is skipped, an empty one throws, and "messenger" in any case is only logged. Any other
		// token is registered with the device language and fixed priority and platform values,
		// then saved.
		if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0) {
			String deviceToken =
					FirebaseInstanceId.getInstance().getToken();
			if (deviceToken != null) {
				if (TextUtils.isEmpty(deviceToken)) {
					throw new Exception("cannot receive device token");
				} else if ("messenger".equals(deviceToken.toLowerCase())) {
					CoreManager.getInstance().getEventLogger().logDeviceTokenIsMessenger();
				} else {
					Configuration config = context.getResources().getConfiguration();
					String language =
							LocaleUtils.getLocales(config).getLanguage();
					int priority = 85;
					int platform = 4;
					tokenRegistrar.registerDevice(deviceToken, language,
							priority, platform);
					TokenStore tokenStore =
							CoreManager.getInstance().getTokenStore();
					tokenStore.saveToken(deviceToken);
				}
			}
		}
	}

	/**
	 * Unlike the other session operations, this does not take the lock.
	 */
	public Task<Void> unregisterDeviceTokenAsync() {
		Executor executor = CoreManager.getInstance().getExecutor();
		return Tasks.runCallable(executor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				unregisterDeviceToken();
				return null;
			}
		});
	}

	/**
	 * A CommunicationException propagates and leaves the stored token in place; any other failure
	 * is printed and the token is cleared anyway.
	 */
	private void unregisterDeviceToken() throws CommunicationException {
		CoreManager manager = CoreManager.getInstance();
		TokenStore tokenStore = manager.getTokenStore();
		if (tokenStore.getToken() != null) {
			try {
				tokenRegistrar.deleteDevice();
			} catch (CommunicationException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
			}
			tokenStore.saveToken((String) null);
		}
	}

	////////////////////////////////////////////////////////////////////////////////

	private GetTokensResponse requestTokens(String email, String password)
			throws NetworkException, UnauthorizedException,
			InvalidTokensException {
		GetTokensBody requestBody = new GetTokensBody();
		requestBody.username = Preconditions.checkNotNull(email);
		requestBody.password = Preconditions.checkNotNull(password);
		CoreManager manager = CoreManager.getInstance();
		GetTokensResponse response = manager.getRestClient().getTokens(requestBody);
		validateTokens(response);
		return response;
	}

	/**
	 * Each missing piece throws the same exception, so performSignIn can use every field it reads
	 * without null checks.
	 */
	private void validateTokens(GetTokensResponse response)
			throws InvalidTokensException {
		if (response.oauth2 == null) {
			throw new InvalidTokensException();
		} else if (response.oauth2.accessToken == null ||
				response.oauth2.refreshToken == null) {
			throw new InvalidTokensException();
		} else if (response.user == null) {
			throw new InvalidTokensException();
		} else if (response.user.id == null) {
			throw new InvalidTokensException();
		} else if (response.user.aliases == null ||
				response.user.aliases.isEmpty()) {
			throw new InvalidTokensException();
		}
	}

	////////////////////////////////////////////////////////////////////////////////

	private void revokeAccessToken() throws NetworkException {
		try {
			CoreManager.getInstance().getRestClient().deleteAccessToken();
		} catch (Exception e) {
			if (e instanceof NetworkException) {
				throw (NetworkException) e;
			} else {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The common database is set up and the account row is found or inserted by its jid before
	 * that account's database is opened. The user and account data are read only after the open,
	 * then combined into the session.
	 */
	private void saveAccount(String accountName) {
		MainThread.assertNotMainThread();
		CoreManager manager = CoreManager.getInstance();

		DatabaseManager databaseManager = manager.getDatabaseManager();
		databaseManager.setupCommonDb();

		AccountDao accountDao = manager.getAccountDao();
		Account2 account = accountDao.findByJid(accountName);
		if (account == null) {
			account = new Account2();
			account.jid = accountName;
			accountDao.insert(account);
		}
		databaseManager.openAccount(account);

		User user = manager.getUserDao().findOrCreate(accountName);

		List<AccountData> settings = manager.getAccountDataDao().findAll();

		AppSettings appSettings = new AppSettings(settings);

		EventBus eventBus = manager.getEventBus();
		Context context = manager.getContext();
		ThemeColorizer colorizer = new ThemeColorizer(eventBus, context, appSettings);

		KeyStore counter = KeyStore.forSettings(appSettings);

		UserSession session = new UserSession(user, account, appSettings,
				counter, colorizer);
		manager.setSession(session);

		// The session is set before the reset flag and SessionStartedEvent.
		if (counter.pending() == 0) {
			appSettings.setResetKeys(true);
		}
		// Posted on the current worker thread through the bus, after the session has been set.
		eventBus.post(new SessionStartedEvent());
	}

	/**
	 * Does nothing without a session. EmptyRecordF is delivered and waited on before the session
	 * is cleared and the databases are closed, so its handlers still see the session.
	 */
	private void clearAccount() {
		MainThread.assertNotMainThread();
		CoreManager manager = CoreManager.getInstance();
		if (manager.getSession() != null) {
			MainThread.postEventAndWait(new EmptyRecordF());
			manager.setSession(null);
			manager.getDatabaseManager().closeAllAccounts();
			manager.getEventBus().post(new SessionClosedEvent());
		}
	}

	/**
	 * Synchronized on this object, separately from the lock. It returns true at once when chat is
	 * logged in and a session exists, and false when chat is logged out or no saved token exists.
	 * Otherwise saveAccount runs on a new thread, because it must not run on the main thread, and
	 * the caller polls every 32 ms until that thread ends, then reports whether a session now
	 * exists.
	 */
	public synchronized boolean tryRestoreSession() {
		if (tokenRegistrar.isLoggedIn()) {
			final CoreManager manager = CoreManager.getInstance();
			if (manager.getSession() == null) {
				final AccountStore store = manager.getAccountStore();
				if (!TextUtils.isEmpty(store.getSavedToken())) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							lock.lock();
							try {
								String accountName =
										store.getSavedAccountName();
								if (!TextUtils.isEmpty(accountName) &&
										manager.getSession() == null) {
									saveAccount(accountName);
								}
							} finally {
								lock.unlock();
							}
						}
					};
					thread.start();
					/* block until the restore thread has finished */
					while (thread.isAlive()) {
						try {
							Thread.sleep(32);
						} catch (InterruptedException e) {
							// An interrupt is printed and polling continues until the thread ends.
							e.printStackTrace();
						}
					}
					return manager.getSession() != null;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	////////////////////////////////////////////////////////////////////////////////

	public static class AuthRejectedException extends Exception {}

	public static class InvalidTokensException extends Exception {}
}
