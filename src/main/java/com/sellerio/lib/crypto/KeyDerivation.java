package com.sellerio.lib.crypto;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyDerivation {

    private static final byte[] DEFAULT_SALT = Base64.decode("p7SGNvAPbuw", Base64.DEFAULT);

    /**
     * Generate new AES {@link SecretKey} derived from {@code msg} using key
     * derivation function PBKDF2WithHmacSHA1. For the same {@code msg} same key will be derived.
     *
     * @param msg key material
     * @return new generated {@link SecretKey}
     * @throws java.security.GeneralSecurityException if this platform cannot generate AES {@code SecretKey}
     */
    public static SecretKey deriveKey(String msg) throws GeneralSecurityException {
        return deriveKeyWithSalt(msg, DEFAULT_SALT);
    }

    public static SecretKey deriveKeyWithSalt(String msg, byte[] salt)
            throws GeneralSecurityException {
        SecretKeyFactory kf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec spec = new PBEKeySpec(msg.toCharArray(), salt, 2048, 256);
        byte[] code = kf.generateSecret(spec).getEncoded();
        return new SecretKeySpec(code, "AES");
    }


}
