/*
 * Checked exception that the crypto classes use to carry underlying security failures to callers.
 */
package com.sellerio.sdk.crypto;

/**
 * Thrown when symmetric encryption fails
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable throwable) {
        super(throwable);
    }
}
