/*
 * Shared AES/CBC/PKCS5Padding implementation of StringCipher. Subclasses supply only the key
 * through createSecretKey, which runs on first use and is then cached. Each operation builds a
 * fresh Cipher and passes it, with the fixed IV given at construction, to CryptoManagerImpl's
 * static helpers. Any GeneralSecurityException is rethrown as CryptoException.
 */
package com.sellerio.sdk.crypto;

import com.sellerio.sdk.utils.Preconditions;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public abstract class BaseCipher implements StringCipher {

    private final byte[] iv;
    private SecretKey cachedKey;

    public BaseCipher(byte[] iv) {
        this.iv = Preconditions.checkNotNull(iv);
    }

    protected abstract SecretKey createSecretKey() throws GeneralSecurityException;

    private SecretKey getSecretKey() throws GeneralSecurityException {
        // Because of the lazy creation, the key lookup happens on the first encrypt, decrypt or
        // hash rather than in the constructor.
        if (cachedKey == null) {
            cachedKey = createSecretKey();
        }
        return cachedKey;
    }

    private Cipher createCipher() throws GeneralSecurityException {
        // A new Cipher per call keeps each operation's init state separate.
        return Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    @Override
    public String encrypt(String message) throws CryptoException {
        try {
            SecretKey key = getSecretKey();

            return CryptoManagerImpl.encryptString(createCipher(), message, key, iv);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public String decrypt(String encrypted) throws CryptoException {
        try {
            SecretKey key = getSecretKey();

            return CryptoManagerImpl.decryptString(createCipher(), encrypted, key, iv);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public String hash(String message) throws CryptoException {
        try {
            SecretKey key = getSecretKey();

            return CryptoManagerImpl.hashString(createCipher(), message, key, iv);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }
}
