/*
 * Picks a key source once at construction and forwards every call to it. Devices on API 18 or
 * later whose Android key store opens get KeyStoreCipher, and others get SettingsCipher; both use
 * the same fixed IV. The static helpers do the cipher work for all callers, including
 * KeyStoreCipher's RSA wrapping of its stored key, which passes a null IV. Output is Base64
 * without padding or line breaks.
 */
package com.sellerio.sdk.crypto;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class CryptoManagerImpl implements CryptoManager {

    // maximum length of a hash
    private static final int HASH_MAX_LENGTH = 32;

    // fixed CBC IV, so that encryption is deterministic (hashes rely on it)
    private static final byte[] IV = Base64.decode("caNzX/UsOAAwYMnE+PfXXQ==", Base64.DEFAULT);

    private final StringCipher mCrypto;

    /**
     * Create a default instance of the CryptoManagerImpl
     */
    public CryptoManagerImpl(Context context) {
        this(context, "com.sellerio.sdk.crypto");
    }

    /**
     * Create a new instance of the CryptoManagerImpl
     *
     * @param key key store alias and preferences name
     */
    public CryptoManagerImpl(Context context, String key) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && KeyStoreCipher.isSupported()) {
            mCrypto = new KeyStoreCipher(context, key, IV);
        }
        else {
            mCrypto = new SettingsCipher(context, IV);
        }
    }

    @Override
    public String encrypt(String plaintext) throws CryptoException {
        return mCrypto.encrypt(plaintext);
    }

    @Override
    public String decrypt(String ciphertext) throws CryptoException {
        return mCrypto.decrypt(ciphertext);
    }

    @Override
    public String hash(String data) throws CryptoException {
        return mCrypto.hash(data);
    }

    static String encryptString(Cipher cipher, String plaintext, Key key, byte[] IV) throws GeneralSecurityException {
        // A null IV leaves parameters to the cipher, as with the RSA cipher in KeyStoreCipher.
        AlgorithmParameterSpec paramSpec = (IV != null) ? new IvParameterSpec(IV) : null;
        cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

        // getBytes() and new String() use the platform default charset, so non-ASCII text
        // round-trips only where both run with the same charset.
        byte[] ciphertextBytes = cipher.doFinal(plaintext.getBytes());
        // For example, 16 plaintext bytes pad to 32 ciphertext bytes, which encode to 43
        // characters with no trailing "=".
        return Base64.encodeToString(ciphertextBytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static String decryptString(Cipher cipher, String ciphertext, Key key, byte[] IV) throws GeneralSecurityException {
        AlgorithmParameterSpec paramSpec = (IV != null) ? new IvParameterSpec(IV) : null;
        cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

        byte[] ciphertextBytes = Base64.decode(ciphertext, Base64.NO_PADDING | Base64.NO_WRAP);
        byte[] plaintextBytes = cipher.doFinal(ciphertextBytes);
        return new String(plaintextBytes);
    }

    static String hashString(Cipher cipher, String plaintext, Key key, byte[] IV) throws GeneralSecurityException {
        String encrypted = encryptString(cipher, plaintext, key, IV);
        // Plaintexts of 16 or more bytes encrypt to at least 32 bytes, which is 43 or more
        // characters, and are cut to 32. Shorter ones give 16 bytes, which is 22 characters, and
        // are kept whole. Equal inputs give equal hashes only because the key and IV are fixed.
        return (encrypted.length() > HASH_MAX_LENGTH) ? encrypted.substring(0, HASH_MAX_LENGTH) : encrypted;
    }
}
