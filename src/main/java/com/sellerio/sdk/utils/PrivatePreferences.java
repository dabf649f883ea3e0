/*
 * Wraps SharedPreferences so that chosen values are stored encrypted through CryptoManager while
 * others stay plain. Single puts apply at once, and edit() returns an Editor that batches plain
 * and encrypted writes into one SharedPreferences.Editor until apply. getPrivateString decrypts
 * what it reads and falls back to the default when the key is missing or empty, or when decryption
 * gives nothing.
 */
package com.sellerio.sdk.utils;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sellerio.sdk.crypto.CryptoException;
import com.sellerio.sdk.crypto.CryptoManager;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

public class PrivatePreferences {

    private final SharedPreferences mPreferences;
    private final CryptoManager mCryptoManager;

    public PrivatePreferences(SharedPreferences preferences, CryptoManager cryptoManager) {
        mPreferences = checkNotNull(preferences);
        mCryptoManager = checkNotNull(cryptoManager);
    }

    @SuppressLint("CommitPrefEdits")
    public Editor edit() {
        android.content.SharedPreferences.Editor editor = mPreferences.edit();
        return new Editor(editor);
    }

    /**
     * Each single put opens and applies its own editor, so consecutive calls are not grouped into
     * one write.
     */
    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void putValue(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void putValue(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public void putPrivateString(String key, String value) {
        edit().putPrivateString(key, value).apply();
    }

    /**
     * A null value stores null, which SharedPreferences treats as removing the key. If encryption
     * throws, the trace is printed and null is written, so the key is removed in that case too.
     */
    private void putPrivateString(android.content.SharedPreferences.Editor editor, String key, String value) {
        if (value != null) {
            String encValue = null;
            try {
                encValue = mCryptoManager.encrypt(value);
            } catch (CryptoException e) {
                e.printStackTrace();
            }
            editor.putString(key, encValue);
        }
        else {
            editor.putString(key, null);
        }
    }

    public String getPrivateString(String key, String def) {
        // Reads with a null default so that a missing key and an empty string both skip
        // decryption. A decrypt exception or a null result returns def.
        String encValue = mPreferences.getString(key, null);
        if (!TextUtils.isEmpty(encValue)) {
            String value = null;
            try {
                value = mCryptoManager.decrypt(encValue);
            } catch (CryptoException e) {
                e.printStackTrace();
            }
            if (value != null) {
                def = value;
            }
        }
        return def;
    }

    /**
     * A plain read: an entry written with putPrivateString comes back exactly as encrypt produced
     * it, not decrypted.
     */
    public String getString(String key, String def) {
        String value = mPreferences.getString(key, def);
        return value;
    }

    public boolean getBoolean(String key, boolean def) {
        boolean value = mPreferences.getBoolean(key, def);
        return value;
    }

    public long getLong(String key, long def) {
        long value = mPreferences.getLong(key, def);
        return value;
    }

    /**
     * Chainable writer over one SharedPreferences.Editor, obtained only through edit(); nothing is
     * stored until apply.
     */
    public class Editor {
        private final SharedPreferences.Editor mEditor;

        private Editor(SharedPreferences.Editor editor) {
            mEditor = checkNotNull(editor);
        }

        public Editor putPrivateString(String key, String value) {
            PrivatePreferences.this.putPrivateString(mEditor, key, value);
            return this;
        }

        public Editor putString(String key, String value) {
            mEditor.putString(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            mEditor.putBoolean(key, value);
            return this;
        }

        /**
         * Commits every queued put together; an Editor that is never applied writes nothing.
         */
        public void apply() {
            mEditor.apply();
        }
    }
}
