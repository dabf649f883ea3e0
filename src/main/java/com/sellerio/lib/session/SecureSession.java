/*
 * Wraps one peer's encryption in a state object held by StateHolder: inactive, handshake, active
 * (which carries a key id in the account KeyStore) or closed. encrypt, decrypt and getKeyId work
 * only while active and otherwise throw SessionException. Every state change goes through
 * StateHolder.setState, which releases the outgoing active key and, when the outward SessionState
 * differs, posts a TripleRequest from the executor.
 */
package com.sellerio.lib.session;

import android.util.Base64;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.KeyStore;
import com.sellerio.lib.model.TripleRequest;
import com.sellerio.lib.packet.EncryptedPacket;
import com.sellerio.lib.packet.Packet;
import com.sellerio.lib.packet.codec.Decryptor;
import com.sellerio.lib.packet.codec.PacketCodec;
import com.sellerio.lib.packet.codec.ReceiptPacket;
import com.sellerio.lib.packet.codec.SessionCipher;
import com.sellerio.lib.util.ConcurrentIntKeyedStore;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.sdk.backend.exception.RequestException;

import java.io.UnsupportedEncodingException;

/**
 * SecureSession is an encrypted session with a single peer.
 * SecureSession manage its internal State and posts a {@link com.sellerio.lib.model.TripleRequest} when its SessionState changes.
 */
public class SecureSession extends ConcurrentIntKeyedStore {
	private final String peerId;
	private final KeyStore keyStore;
	private final StateHolder state;

	public SecureSession(String peerId, KeyStore keyStore) {
		this.peerId = Preconditions.checkNotNull(peerId);
		this.keyStore = Preconditions.checkNotNull(keyStore);
		// A peer whose key id is already in the store starts active without a handshake.
		Integer keyId = this.keyStore.findKeyId(this.peerId);
		State initialState = keyId != null ? new ActiveState(keyId) : new InactiveState();
		this.state = new StateHolder(initialState);
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public String getPeerId() {
		return peerId;
	}

	/**
	 * HANDSHAKE is set before the server call, so observers see it. If registration fails with a
	 * RequestException, the session falls back to INACTIVE, which posts a second change.
	 */
	public void startHandshake() throws SessionException {
		if (isClosed()) {
			throw new SessionException();
		}
		state.setState(new HandshakeState());
		try {
			CoreManager.getInstance().getSecureSessions().registerIdentity(peerId);
		} catch (RequestException e) {
			state.setState(new InactiveState());
		}
	}

	/**
	 * Replacing an active state releases the old key; because ACTIVE to ACTIVE is no status
	 * change, no TripleRequest is posted.
	 */
	void activate(int keyId) {
		ActiveState activeState = new ActiveState(keyId);
		state.setState(activeState);
	}

	public ReceiptPacket encrypt(Packet packet) throws SessionException {
		// The state is read once into a local, so the instanceof check and the cast see the same
		// object.
		State current = state.getState();
		if (current instanceof ActiveState) {
			ActiveState activeState = (ActiveState) current;
			SessionCipher encryptor = activeState.getEncryptor();
			return PacketCodec.serialize(packet, encryptor);
		}
		throw new SessionException();
	}

	public Packet decrypt(EncryptedPacket encryptedPacket) throws SessionException, Decryptor.DecryptionException,
			PacketCodec.PacketCodecException {
		ActiveState active = state.getActiveState();
		if (active != null) {
			Decryptor decryptor = active.getDecryptor();
			return PacketCodec.decrypt(encryptedPacket, decryptor);
		}
		throw new SessionException();
	}

	public String getKeyId() throws SessionException {
		ActiveState active = state.getActiveState();
		if (active != null) {
			int keyId = active.getKeyId();
			// Key id as a decimal string, e.g. 42 becomes "42"; Peer compares answers built with
			// this value.
			return "" + keyId;
		}
		throw new SessionException();
	}

	/**
	 * Synchronized and guarded by isClosed, so a second reset does nothing.
	 */
	public synchronized void reset() {
		if (!isClosed()) {
			ActiveState active = state.getActiveState();
			if (active != null) {
				int keyId = active.getKeyId();
				keyStore.releaseKey(keyId);
			}
			ClosedState closedState = new ClosedState();
			this.state.setState(closedState);
		}
	}

	public boolean isClosed() {
		return state.getState() instanceof ClosedState;
	}

	public SessionState getState() {
		return stateOf(state.getState());
	}

	/**
	 * ClosedState and InactiveState both map to INACTIVE, so a move between them posts no
	 * TripleRequest.
	 */
	public static SessionState stateOf(State current) {
		return current instanceof ActiveState ? SessionState.ACTIVE :
				(current instanceof HandshakeState ? SessionState.HANDSHAKE :
						SessionState.INACTIVE);
	}

	private class StateHolder {
		private State state;

		public StateHolder(State initial) {
			this.state = Preconditions.checkNotNull(initial);
		}

		public State getState() {
			return state;
		}

		public ActiveState getActiveState() {
			return state instanceof ActiveState ? (ActiveState) state : null;
		}

		/**
		 * Each move away from an ActiveState releases its key, including a replacement by another
		 * ActiveState.
		 */
		public void setState(State newState) {
			State oldState = this.state;
			this.state = Preconditions.checkNotNull(newState);
			if (oldState instanceof ActiveState) {
				int keyId = ((ActiveState) oldState).getKeyId();
				keyStore.releaseKey(keyId);
			}
			final SessionState oldStatus = stateOf(oldState);
			final SessionState newStatus = stateOf(this.state);
			// Posting is kept off the main thread and happens only when the outward status
			// changes.
			if (oldStatus != newStatus) {
				final CoreManager core = CoreManager.getInstance();
				MainThread.runOffMainThread(core.getExecutor(), new Runnable() {
					@Override
					public void run() {
						core.getEventBus().post(new TripleRequest(SecureSession.this, newStatus, oldStatus));
					}
				});

			}
		}
	}

	private class ActiveState implements State {
		private final int keyId;
		/**
		 * Base64.DEFAULT adds padding and line breaks, which the decryptor's DEFAULT decoding
		 * accepts.
		 */
		private final SessionCipher encryptor = new SessionCipher() {
			@Override
			public String getSessionId() {
				return "" + keyId;
			}

			@Override
			public String encryptString(String string) throws SessionCipherException {
				try {
					byte[] bytes = string.getBytes("UTF-8");
					return Base64.encodeToString(keyStore.encryptBytes(keyId, bytes), Base64.DEFAULT);
				} catch (UnsupportedEncodingException e) {
					throw new SessionCipherException(e);
				}
			}

			@Override
			public String encryptBytes(byte[] bytes) throws SessionCipherException {
				return Base64.encodeToString(keyStore.encryptBytes(keyId, bytes), Base64.DEFAULT);
			}
		};

		private final Decryptor decryptor = new Decryptor() {
			@Override
			public String decryptString(String raw) throws Decryptor.DecryptionException {
				try {
					byte[] decoded = Base64.decode(raw, Base64.DEFAULT);
					byte[] bytes = keyStore.decryptBytes(keyId, decoded);
					return new String(bytes, "UTF-8");
				} catch (KeyStore.DecryptionException | UnsupportedEncodingException e) {
					throw new Decryptor.DecryptionException(e);
				}
			}

			@Override
			public byte[] decryptBytes(String raw) throws Decryptor.DecryptionException {
				try {
					byte[] decoded = Base64.decode(raw, Base64.DEFAULT);
					return keyStore.decryptBytes(keyId, decoded);
				} catch (KeyStore.DecryptionException e) {
					throw new Decryptor.DecryptionException(e);
				}
			}
		};

		public ActiveState(int keyId) {
			this.keyId = keyId;
		}

		public int getKeyId() {
			return keyId;
		}

		public SessionCipher getEncryptor() {
			return encryptor;
		}

		public Decryptor getDecryptor() {
			return decryptor;
		}
	}

	/**
	 * A marker type; the subclass identity alone carries the state.
	 */
	private interface State {
	}

	private static class InactiveState implements State {
	}

	private static class HandshakeState implements State {
	}

	private static class ClosedState implements State {
	}

	public static class SessionException extends Exception {
	}
}
