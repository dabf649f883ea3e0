/*
 * Fallback key source that derives the key from the device's Settings.Secure.ANDROID_ID through
 * CryptoUtils.deriveSecretKey and stores nothing.
 */
package com.sellerio.sdk.crypto;

import android.content.Context;
import android.provider.Settings;

import com.sellerio.sdk.utils.CryptoUtils;
import com.sellerio.sdk.utils.Preconditions;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

class SettingsCipher extends BaseCipher {

    private final Context context;

    public SettingsCipher(Context context, byte[] IV) {
        super(IV);

        this.context = Preconditions.checkNotNull(context);
    }

    @Override
    protected synchronized SecretKey createSecretKey() throws GeneralSecurityException {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Nothing is saved, so the key depends only on what this id and deriveSecretKey give at
        // first use.
        return CryptoUtils.deriveSecretKey(id);
    }
}
