/*
 * Public contract for string encryption, decryption and hashing, implemented by CryptoManagerImpl.
 */
package com.sellerio.sdk.crypto;

public interface CryptoManager {

    String encrypt(String plaintext) throws CryptoException;

    String decrypt(String ciphertext) throws CryptoException;

    String hash(String data) throws CryptoException;
}
