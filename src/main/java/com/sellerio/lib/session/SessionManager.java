/*
 * Keeps a concurrent map from peer id to SecureSession, creating each session on demand with the
 * signed-in account's KeyStore. A BinaryPayload imports a peer's keys and activates its session.
 * If the import fails, a key refresh with reset is requested and a new handshake starts. Pending
 * keys go to the server in sendPendingKeys, which runs when a refresh is requested, before
 * registerIdentity's session request if a flag is set, and when the network comes back while
 * keysRequested is still set.
 */
package com.sellerio.lib.session;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.core.ChatManager;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.KeyStore;
import com.sellerio.lib.core.UserSession;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.model.BinaryPayload;
import com.sellerio.lib.model.EmptyRecordF;
import com.sellerio.lib.network.NetworkMonitor;
import com.sellerio.lib.network.NetworkMonitorImpl;
import com.sellerio.sdk.backend.exception.RequestException;
import com.sellerio.sdk.backend.exception.StatusException;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the {@link SecureSession} of each peer and uploads pending keys to the server
 */
public class SessionManager {
	private final Map<String, SecureSession> sessions;
	private final NetworkMonitor connection;
	private final NetworkMonitor.NetworkListener networkListener;

	public SessionManager(ChatManager chatManager, EventBus eventBus) {
		this.sessions = new ConcurrentHashMap<>();
		this.networkListener = new NetworkMonitor.NetworkListener() {
			@Override
			public void onConnectivityChanged() {
				// getSession is checked first, so requireSession is reached only when a user
				// session exists.
				if (connection.isOnline() && CoreManager.getInstance().getSession() != null) {
					CoreManager core = CoreManager.getInstance();
					AppSettings settings = core.requireSession().getSettings();
					if (settings.isKeysRequested()) {
						try {
							sendPendingKeys();
						} catch (RequestException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		// The listener reads this field when it is called back, so assigning it after building the
		// listener works.
		this.connection = new NetworkMonitorImpl(chatManager, eventBus);
		this.connection.addListener(networkListener);
		eventBus.register(this);
	}

	/**
	 * Get @{@link SecureSession} for given peer id or null
	 */
	public SecureSession getSession(String peerId) {
		return sessions.get(peerId);
	}

	/**
	 * Get @{@link SecureSession} for given peer id or create new
	 */
	public synchronized SecureSession getOrCreateSession(String peerId) {
		SecureSession session = getSession(peerId);
		if (session == null) {
			KeyStore keyStore = CoreManager.getInstance().requireSession().getKeys();
			session = new SecureSession(peerId, keyStore);
			sessions.put(peerId, session);
		}
		return session;
	}

	public void removeSession(String peerId) {
		// The session is removed before it is reset, so it is never handed out again once closed.
		SecureSession session = sessions.remove(peerId);
		if (session != null) {
			session.reset();
		}
	}

	/**
	 * Release all sessions and reset their state
	 */
	@Subscribe
	public void onEvent(EmptyRecordF event) {
		Collection<SecureSession> values = sessions.values();
		sessions.clear();
		for (SecureSession session : values) {
			session.reset();
		}
	}

	/**
	 * Import public keys from peer and activate session with it
	 */
	@Subscribe
	public void onEvent(BinaryPayload binaryPayload) {
		String peerId = binaryPayload.getId();
		SecureSession session = getOrCreateSession(peerId);
		// A closed session gets no new keys from a payload.
		if (session.getPeerId().equals(peerId) && !session.isClosed()) {
			byte[] publicKeyData = binaryPayload.getPayload();
			byte[] signature = binaryPayload.getSignature();
			try {
				KeyStore keyStore = session.getKeyStore();
				int keyId = keyStore.importKeys(peerId, publicKeyData, signature);
				session.activate(keyId);
			} catch (KeyStore.ImportException e) {
				e.printStackTrace();
				try {
					// Sets the reset flag and uploads keys, then startHandshake calls
					// registerIdentity again.
					CoreManager.getInstance().getSecureSessions().requestKeyRefresh(true);
					session.startHandshake();
				} catch (RequestException | SecureSession.SessionException e1) {
					e1.printStackTrace();
				}

			}
		}
	}

	/**
	 * Uploads pending keys if app settings require it and requests a session for the peer.
	 * If the server does not know the peer, keys are requested again and the request is repeated.
	 */
	public void registerIdentity(String peerId) throws RequestException {
		CoreManager core = CoreManager.getInstance();
		AppSettings settings = core.requireSession().getSettings();
		// With a reset or request flag already set, keys are uploaded before the session is
		// requested.
		boolean keysSent = settings.isResetKeys() || settings.isKeysRequested();
		if (keysSent) {
			sendPendingKeys();
		}
		ChatManager chatManager = core.getChatManager();
		try {
			chatManager.requestSession(peerId);
		} catch (StatusException e) {
			// Retries at most once: the first call sets keysRequested, so the nested call uploads
			// keys, and a second NOT_FOUND stops there. Other statuses are dropped silently.
			if (e.getStatus() == StatusException.Status.NOT_FOUND && !keysSent) {
				settings.setKeysRequested(true);
				registerIdentity(peerId);
			}
		}
	}

	/**
	 * Request key refresh for current APP
	 */
	public void requestKeyRefresh(boolean resetKeys) throws RequestException {
		AppSettings settings = CoreManager.getInstance().requireSession().getSettings();
		// The flags are set before the upload, so if it throws they stay set and the network
		// listener retries once the device is online.
		settings.setKeysRequested(true);
		settings.setResetKeys(resetKeys);
		sendPendingKeys();
	}

	public void requestKeyRefreshAsync(final boolean resetKeys) {
		CoreManager core = CoreManager.getInstance();
		core.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					requestKeyRefresh(resetKeys);
				} catch (RequestException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Get pending keys from UserSession and send them to server
	 * @throws RequestException
	 */
	private void sendPendingKeys() throws RequestException {
		CoreManager core = CoreManager.getInstance();
		UserSession session = core.requireSession();
		KeyStore keyStore = session.getKeys();
		// At most 50 keys per call.
		Collection pending = keyStore.takePendingKeys(50);
		AppSettings settings = session.getSettings();
		boolean resetKeys = settings.isResetKeys();
		ChatManager chatManager = core.getChatManager();
		chatManager.uploadKeys(pending, resetKeys);
		// The flags are cleared only after uploadKeys returns without throwing.
		settings.setResetKeys(false);
		settings.setKeysRequested(false);
	}

}
