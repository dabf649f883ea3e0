package com.sellerio.lib.core;

import com.sellerio.lib.data.model.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The account's end-to-end keys. It makes one-time EC key pairs whose public halves are uploaded
 * to the backend. When the backend pairs one of them with a peer device's key, importKeys derives
 * the shared session key (ECDH, SHA-256) that both ends compute alike, under an id both ends
 * compute alike. Messages are sealed with AES-GCM under that key. The state is kept in the
 * account's settings (crypto state).
 */
public class KeyStore {
	private static final int GCM_IV_BYTES = 12;

	private final AppSettings settings;
	private final SecureRandom random = new SecureRandom();
	/** Unused one-time key pairs: encoded public key -> encoded private key. */
	private final List<byte[][]> preKeys = new ArrayList<>();
	/** Session keys by id; the peer guid of each is kept beside it. */
	private final Map<Integer, byte[]> sessionKeys = new LinkedHashMap<>();
	private final Map<Integer, String> sessionPeers = new LinkedHashMap<>();

	public static class ImportException extends Exception {
		public ImportException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static class DecryptionException extends Exception {
		public DecryptionException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static KeyStore forSettings(AppSettings settings) {
		return new KeyStore(settings);
	}

	private KeyStore(AppSettings settings) {
		this.settings = settings;
		byte[] state = settings.getCryptoState();
		if (state != null) {
			read(state);
		}
	}

	/**
	 * The number of one-time keys made and not yet used by a session.
	 */
	public synchronized int pending() {
		return preKeys.size();
	}

	/**
	 * Makes up to max new one-time key pairs and returns their public keys for upload.
	 */
	public synchronized Collection<byte[]> takePendingKeys(int max) {
		List<byte[]> result = new ArrayList<>(max);
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"), random);
			for (int i = 0; i < max; i++) {
				KeyPair pair = generator.generateKeyPair();
				byte[] publicKey = pair.getPublic().getEncoded();
				preKeys.add(new byte[][] {publicKey, pair.getPrivate().getEncoded()});
				result.add(publicKey);
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		save();
		return result;
	}

	/**
	 * Starts a session with a peer device from the pair of keys the backend matched: one of this
	 * account's uploaded keys and one of the peer's. Returns the session's key id.
	 */
	public synchronized int importKeys(String peerGuid, byte[] myKey, byte[] theirKey) throws ImportException {
		byte[][] mine = null;
		for (byte[][] preKey : preKeys) {
			if (Arrays.equals(preKey[0], myKey)) {
				mine = preKey;
			}
		}
		if (mine == null) {
			throw new ImportException("unknown own key", null);
		}
		try {
			KeyFactory factory = KeyFactory.getInstance("EC");
			PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(mine[1]));
			PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(theirKey));
			KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
			agreement.init(privateKey);
			agreement.doPhase(publicKey, true);
			byte[] sessionKey = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());

			int keyId = keyIdFor(myKey, theirKey);
			preKeys.remove(mine);
			sessionKeys.put(keyId, sessionKey);
			sessionPeers.put(keyId, peerGuid);
			save();
			return keyId;
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new ImportException("cannot import keys", e);
		}
	}

	/**
	 * The id of the latest session key with the peer, or null.
	 */
	public synchronized Integer findKeyId(String peerGuid) {
		Integer found = null;
		for (Map.Entry<Integer, String> entry : sessionPeers.entrySet()) {
			if (entry.getValue().equals(peerGuid)) {
				found = entry.getKey();
			}
		}
		return found;
	}

	public synchronized void releaseKey(int keyId) {
		if (sessionKeys.remove(keyId) != null) {
			sessionPeers.remove(keyId);
			save();
		}
	}

	public synchronized byte[] encryptBytes(int keyId, byte[] data) {
		byte[] key = sessionKeys.get(keyId);
		if (key == null) {
			throw new IllegalStateException("no session key " + keyId);
		}
		try {
			byte[] iv = new byte[GCM_IV_BYTES];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(data);
			byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
			System.arraycopy(sealed, 0, result, iv.length, sealed.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized byte[] decryptBytes(int keyId, byte[] data) throws DecryptionException {
		byte[] key = sessionKeys.get(keyId);
		if (key == null) {
			throw new DecryptionException("no session key " + keyId, null);
		}
		try {
			if (data.length < GCM_IV_BYTES) {
				throw new DecryptionException("data too short", null);
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new GCMParameterSpec(128, data, 0, GCM_IV_BYTES));
			return cipher.doFinal(data, GCM_IV_BYTES, data.length - GCM_IV_BYTES);
		} catch (GeneralSecurityException e) {
			throw new DecryptionException("cannot decrypt", e);
		}
	}

	/**
	 * Both ends get the same id: a hash of the two public keys in byte order.
	 */
	private static int keyIdFor(byte[] a, byte[] b) throws GeneralSecurityException {
		boolean aFirst = compare(a, b) <= 0;
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(aFirst ? a : b);
		byte[] hash = digest.digest(aFirst ? b : a);
		return ((hash[0] & 0x7f) << 24) | ((hash[1] & 0xff) << 16) | ((hash[2] & 0xff) << 8) | (hash[3] & 0xff);
	}

	private static int compare(byte[] a, byte[] b) {
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			int diff = (a[i] & 0xff) - (b[i] & 0xff);
			if (diff != 0) {
				return diff;
			}
		}
		return a.length - b.length;
	}

	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(preKeys.size());
			for (byte[][] preKey : preKeys) {
				writeBytes(out, preKey[0]);
				writeBytes(out, preKey[1]);
			}
			out.writeInt(sessionKeys.size());
			for (Map.Entry<Integer, byte[]> entry : sessionKeys.entrySet()) {
				out.writeInt(entry.getKey());
				out.writeUTF(sessionPeers.get(entry.getKey()));
				writeBytes(out, entry.getValue());
			}
			out.flush();
			settings.setCryptoState(bytes.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void read(byte[] state) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
			for (int i = in.readInt(); i > 0; i--) {
				preKeys.add(new byte[][] {readBytes(in), readBytes(in)});
			}
			for (int i = in.readInt(); i > 0; i--) {
				int keyId = in.readInt();
				sessionPeers.put(keyId, in.readUTF());
				sessionKeys.put(keyId, readBytes(in));
			}
		} catch (IOException e) {
			// an unreadable state starts over without keys
			preKeys.clear();
			sessionKeys.clear();
			sessionPeers.clear();
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
		out.writeInt(data.length);
		out.write(data);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}
}
