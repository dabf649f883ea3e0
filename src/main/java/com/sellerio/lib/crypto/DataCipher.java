/*
 * Turns a plaintext into a short Base64 token by encrypting it and keeping at most the first 32
 * characters. The constructor picks one strategy per instance: RSA with a public key kept in the
 * Android key store under the given alias and created on first use, or AES/CBC with a key derived
 * from the device's ANDROID_ID and a fixed IV. Both strategies pass through hashTruncated and then
 * encryptToBase64. A cipher or key-store failure is logged and the strategy returns null instead
 * of throwing.
 */
package com.sellerio.lib.crypto;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.sdk.utils.Preconditions;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

/**
 * Hashes values with a key from the Android key store, or with a key
 * derived from the device id where the key store is not available
 */
public class DataCipher {




	/**
	 * Decoded once when the class loads, and every DataCipher passes these same bytes to its
	 * SymmetricHasher, so the AES path uses one IV for every value.
	 */
	private static final byte[] IV = Base64.decode("caNzX/UsOAAwYMnE+PfXXQ==", Base64.DEFAULT);
	private final HashStrategy strategy;

	public DataCipher() {
		// KeyPairGeneratorSpec needs API 18, so older devices take the symmetric path; because of
		// short-circuiting, isAvailable is only called on newer ones.
		boolean useSecretKey = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
				|| !KeyStoreHasher.isAvailable();
		if (useSecretKey) {
			strategy = new SymmetricHasher(IV);
		} else {
			strategy = new KeyStoreHasher();
		}
	}
	/**
	 * The name is an alias only for the key-store path; SymmetricHasher ignores keyName, so every
	 * name gives the same AES key.
	 */
	public String hashWithDefaultKey(String plainText) {
		return hash("defaultKey", plainText);
	}
	/**
	 * Returns null when the chosen strategy fails.
	 */
	public String hash(String keyName, String plainText) {
		return strategy.hash(keyName, plainText);
	}

	static String encryptToBase64(Cipher cipher, String plainText, Key key, byte[] iv)
			throws GeneralSecurityException {
		// A null iv gives a null spec, which is how the RSA path calls this.
		AlgorithmParameterSpec spec = iv != null ? new IvParameterSpec(iv) : null;
		cipher.init(Cipher.ENCRYPT_MODE, key, spec);
		// getBytes() without a charset uses the platform default encoding.
		byte[] encrypted = cipher.doFinal(plainText.getBytes());
		// No '=' padding and no line breaks, so the result is a single unbroken line.
		int flags = Base64.NO_PADDING | Base64.NO_WRAP;
		return Base64.encodeToString(encrypted, flags);
	}

	static String hashTruncated(Cipher cipher, String plainText, Key key, byte[] iv)
			throws GeneralSecurityException {
		
		String base64 = encryptToBase64(cipher, plainText, key, iv);
		// With AES, "abc" pads to 16 bytes, which is 22 characters and is kept whole; a 20-byte
		// input pads to 32 bytes, which is 43 characters and is cut to 32.
		return base64.length() > 32 ? base64.substring(0, 32) : base64;
	}

	private interface HashStrategy {
		String hash(String keyName, String plainText);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static class KeyStoreHasher implements HashStrategy {

		private KeyStore.PrivateKeyEntry findKeyEntry(KeyStore keyStore, String keyName)
				throws GeneralSecurityException {
			try {
				// An entry that can't be recovered is treated like a missing one, so the caller
				// creates a new pair under the same alias.
				return (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyName, null);
			} catch (UnrecoverableEntryException e) {
				return null;
			}
		}

		private KeyPair generateKeyPair(KeyStore keyStore, String keyName)
				throws GeneralSecurityException {
			Context appContext = CoreManager.getInstance().getContext();
			Calendar start = Calendar.getInstance();
			Calendar end = Calendar.getInstance();
			end.add(Calendar.YEAR, 100);
			// The pair is valid from now for 100 years, and the "AndroidKeyStore" provider stores
			// it under the alias, where findKeyEntry finds it on later calls.
			KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(appContext)
					.setAlias(keyName)
					.setSubject(new X500Principal("O=com.sellerio"))
					.setSerialNumber(BigInteger.ONE)
					.setStartDate(start.getTime())
					.setEndDate(end.getTime())
					.build();
			KeyPairGenerator keyPairGenerator =
					KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
			keyPairGenerator.initialize(spec);
			return keyPairGenerator.generateKeyPair();
		}

		private PublicKey getOrCreatePublicKey(KeyStore keyStore, String name)
				throws GeneralSecurityException {
			KeyStore.PrivateKeyEntry privateKeyEntry = findKeyEntry(keyStore, name);
			return privateKeyEntry != null ? privateKeyEntry.getCertificate().getPublicKey()
					: generateKeyPair(keyStore, name).getPublic();
		}

		private Cipher newRsaCipher() throws GeneralSecurityException {
			return Cipher.getInstance("RSA/ECB/NoPadding");
		}

		/**
		 * Returns null when the device has no "AndroidKeyStore" provider.
		 */
		private static KeyStore openKeyStore() {
			try {
				return KeyStore.getInstance("AndroidKeyStore");
			} catch (KeyStoreException e) {
				return null;
			}
		}

		/**
		 * Checks only that the provider exists; loading can still fail later in hash.
		 */
		public static boolean isAvailable() {
			return openKeyStore() != null;
		}

		@Override
		public String hash(String keyName, String plainText) {
			try {
				KeyStore keyStore = Preconditions.checkNotNull(openKeyStore());
				// The key store must be loaded before any entry can be read or created.
				keyStore.load(null);
				PublicKey publicKey = getOrCreatePublicKey(keyStore, keyName);
				Cipher rsaCipher = newRsaCipher();
				return hashTruncated(rsaCipher, plainText, publicKey, null);
			} catch (IOException | GeneralSecurityException e) {
				Log.e("SF.crypto", "error hashing value", e);
			}
			return null;
		}
	}

	private static class SymmetricHasher implements HashStrategy {
		private SecretKey key;
        private final byte[] iv;

        public SymmetricHasher(byte[] iv) {
            this.iv = iv;
        }

        /**
         * Synchronized so that concurrent first calls derive and cache the key only once. Later
         * calls return the cached key.
         */
        private synchronized SecretKey deriveKey() {
            if (key == null) {
                CoreManager app = CoreManager.getInstance();
                ContentResolver contentResolver = app.getContext().getContentResolver();
                String message = Settings.Secure.getString(
                        contentResolver, Settings.Secure.ANDROID_ID);
                try {
                    key = KeyDerivation.deriveKey(message);
                } catch (GeneralSecurityException e) {
                    Log.e("SF.crypto", "Exception while generating secret key", e);
                    // Rethrown unchecked, so this escapes hash(), which catches only
                    // GeneralSecurityException; the key stays null and the next call tries again.
                    throw new RuntimeException(e);
                }
            }
            return key;
        }

		private byte[] getIv() {
			return iv;
		}

		private Cipher newCipher() throws GeneralSecurityException {
			return Cipher.getInstance("AES/CBC/PKCS5Padding");
		}

		@Override
		public String hash(String keyName, String plainText) {
			try {
				Cipher cipher = newCipher();
				SecretKey key = deriveKey();
				byte[] iv = getIv();
				return hashTruncated(cipher, plainText, key, iv);
			} catch (GeneralSecurityException e) {
				Log.e("SF.crypto", "error hasing value with secret key", e);
			}
			return null;
		}
	}

}
