/*
 * Looks up the RSA pair in the Android key store and the wrapped key text in preferences, both
 * under one alias. When both are present, the saved key is unwrapped with the private key. When
 * either is missing, the missing parts are generated and the new key is wrapped with the public
 * key and saved. The result is cached by BaseCipher. isSupported is what CryptoManagerImpl checks
 * before choosing this class.
 */
package com.sellerio.sdk.crypto;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.sellerio.sdk.utils.CryptoUtils;
import com.sellerio.sdk.utils.Hex;
import com.sellerio.sdk.utils.Preconditions;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

@TargetApi(18)
class KeyStoreCipher extends BaseCipher {

    private final String alias;
    private final Context context;
    private final SharedPreferences preferences;

    public KeyStoreCipher(Context context, String alias, byte[] IV) {
        super(IV);

        this.alias = Preconditions.checkNotNull(alias);
        this.context = Preconditions.checkNotNull(context);
        this.preferences = context.getSharedPreferences(alias, Context.MODE_PRIVATE);
    }

    @Override
    protected synchronized SecretKey createSecretKey() throws GeneralSecurityException {
        // the AES key is stored in preferences, encrypted with an RSA key pair kept in the Android key store
        try {
            KeyPair keyPair = loadKeyPair(alias);

            SecretKey secretKey = null;
            String encryptedHexKey = null;
            // With an existing pair, a saved preference is unwrapped; without one, secretKey and
            // encryptedHexKey stay null and both get created below.
            if (keyPair != null) {
                encryptedHexKey = preferences.getString(alias, null);
                if (encryptedHexKey != null) {
                    String hexKey = CryptoManagerImpl.decryptString(createCipher(), encryptedHexKey, keyPair.getPrivate(), null);
                    secretKey = CryptoUtils.secretKeyFromHexString(hexKey);
                }

            }
            else {
                // With a fresh pair, any wrapped key already in preferences is never read and is
                // overwritten below, so text encrypted under that earlier key can no longer be
                // decrypted.
                keyPair = createKeyPair(alias);
            }

            if (secretKey == null) {
                secretKey = CryptoUtils.generateSecretKey();
            }

            // Reached when the preference was empty or the pair was just created; apply() writes
            // the preference asynchronously.
            if (encryptedHexKey == null) {
                String hexKey = CryptoUtils.secretKeyToHexString(secretKey);
                encryptedHexKey = CryptoManagerImpl.encryptString(createCipher(), hexKey, keyPair.getPublic(), null);

                preferences.edit().putString(alias, encryptedHexKey).apply();
            }

            return secretKey;

        } catch (IOException | Hex.DecoderException e) {
            // Wrapping these as GeneralSecurityException lets BaseCipher report them as
            // CryptoException.
            throw new GeneralSecurityException(e);
        }
    }

    private KeyPair loadKeyPair(String alias) throws GeneralSecurityException, IOException {
        KeyStore keyStore = requireKeyStore();
        // load(null) initialises the Android key store, which must happen before getEntry.
        keyStore.load(null);

        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
        // A missing alias gives a null entry and so a null pair, which makes createSecretKey
        // create a new pair.
        return (entry != null) ? new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey()) : null;
    }

    private KeyPair createKeyPair(String alias) throws GeneralSecurityException {
        KeyPairGenerator generator;

        generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

        // API 23 and later use KeyGenParameterSpec with PKCS#1 padding, matching the cipher below.
        // Older releases use KeyPairGeneratorSpec, which needs a certificate subject, serial
        // number and a validity window, here 100 years from now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            generator.initialize(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setRandomizedEncryptionRequired(true)
                    .build());
        }
        else {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 100);

            generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(new X500Principal("O=com.sellerio"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build());
        }

        return generator.generateKeyPair();
    }

    @SuppressLint("GetInstance")
    private Cipher createCipher() throws GeneralSecurityException {
        // The wrapped key is encrypted in a single RSA operation; "ECB" is only part of the
        // transformation name.
        return Cipher.getInstance("RSA/ECB/PKCS1Padding");
    }

    private static KeyStore openKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            // since not all Android devices support the KeyStore API, we'll
            // return null if the service is not supported.
        }
        return keyStore;
    }

    private static KeyStore requireKeyStore() {
        return Preconditions.checkNotNull(openKeyStore());
    }

    /**
     * Gets a fresh KeyStore instance without loading it, so true shows only that the provider type
     * exists.
     */
    public static boolean isSupported() {
        return openKeyStore() != null;
    }
}
