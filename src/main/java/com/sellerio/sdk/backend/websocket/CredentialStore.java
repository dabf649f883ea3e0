/*
 * Persists a user's id, password and key pair in an app-private SharedPreferences file, storing
 * the user id through plain string methods and the other three through the private-string methods
 * of PrivatePreferences, which is given the CryptoManager. Each save or clear goes through one
 * editor and one apply, so the four values change together; getters fall back to null when a key
 * is missing.
 */
package com.sellerio.sdk.backend.websocket;

import android.content.Context;
import android.content.SharedPreferences;

import com.sellerio.sdk.crypto.CryptoManager;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.sdk.utils.PrivatePreferences;

public class CredentialStore {
    private final PrivatePreferences preferences;

    public CredentialStore(Context context, CryptoManager cryptoManager) {
        // Mode 0 is Context.MODE_PRIVATE; the file name is fixed, so every instance reads and
        // writes the same preferences.
        SharedPreferences prefs = context.getSharedPreferences("com.sellerio.sdk.backend.websocket", 0);
        this.preferences = new PrivatePreferences(prefs, cryptoManager);
    }

    public String getUserId() {
        return this.preferences.getString(Keys.USER_ID, null);
    }

    public String getPassword() {
        return this.preferences.getPrivateString(Keys.PASSWORD, null);
    }

    public String getPublicKey() {
        return this.preferences.getPrivateString(Keys.PUBLIC_KEY, null);
    }

    public String getPrivateKey() {
        return this.preferences.getPrivateString(Keys.PRIVATE_KEY, null);
    }

    /**
     * All four values must be non-null before any is written, so a failed check leaves the stored
     * set untouched.
     */
    public synchronized void saveCredentials(String userId, String password, String publicKey, String privateKey) {
        Preconditions.checkNotNull(userId);
        Preconditions.checkNotNull(password);
        Preconditions.checkNotNull(publicKey);
        Preconditions.checkNotNull(privateKey);
        this.preferences.edit()
                .putString(Keys.USER_ID, userId)
                .putPrivateString(Keys.PASSWORD, password)
                .putPrivateString(Keys.PUBLIC_KEY, publicKey)
                .putPrivateString(Keys.PRIVATE_KEY, privateKey)
                .apply();
    }

    public synchronized void clearCredentials() {
        this.preferences.edit()
                .putString(Keys.USER_ID, null)
                .putPrivateString(Keys.PASSWORD, null)
                .putPrivateString(Keys.PUBLIC_KEY, null)
                .putPrivateString(Keys.PRIVATE_KEY, null)
                .apply();
    }

    private static class Keys {
        private static final String USER_ID = "userId";
        private static final String PASSWORD = "password";
        private static final String PUBLIC_KEY = "publicKey";
        private static final String PRIVATE_KEY = "privateKey";
    }
}
