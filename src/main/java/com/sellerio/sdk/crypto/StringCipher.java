/*
 * Package-internal key-source contract behind CryptoManagerImpl, implemented through BaseCipher.
 */
package com.sellerio.sdk.crypto;

interface StringCipher {

    String encrypt(String input) throws CryptoException;

    String decrypt(String input) throws CryptoException;

    String hash(String input) throws CryptoException;
}
