/*
 * Key and digest helpers built on java.security and javax.crypto. RSA keys travel as Base64 of
 * their encoded form, either on a single line from encodeKey or as PEM with 64-character lines.
 * Decoding, signing and verifying wrap checked security exceptions in RuntimeException. AES keys
 * come from PBKDF2 over a password and a salt, either the fixed class salt or a fresh random one,
 * and convert to and from hex strings. md5 and sha1 hex-encode digests of a string's UTF-8 bytes.
 */
package com.sellerio.sdk.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

public final class CryptoUtils {
    private static final String PBE_ALG = "PBKDF2WithHmacSHA1";
    /**
     * Changing ITERATIONS or SALT changes the key derived from any given password.
     */
    private static final int ITERATIONS = 2048;
    /**
     * Fixed salt used by the one-argument deriveSecretKey.
     */
    private static final byte[] SALT = Base64.decode("p7SGNvAPbuw", Base64.DEFAULT);
    /**
     * Markers that exportPublicKeyToPEM writes and importPublicRsaKeyFromPEM strips out.
     */
    private static final String PUBLIC_KEY_PEM_START = "-----BEGIN PUBLIC KEY-----";
    private static final String PUBLIC_KEY_PEM_END = "-----END PUBLIC KEY-----";

    private CryptoUtils() {}

    // --------------------- RSA ---------------------

    public static KeyPair genRsaKeyPair() {
        // Builds a 2048-bit RSA pair; a missing algorithm surfaces as RuntimeException.
        try {
            final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            return keyGen.generateKeyPair();
        } catch (GeneralSecurityException err) {
            throw new RuntimeException(err);
        }
    }

    /**
     * Expects Base64 of an X.509 SubjectPublicKeyInfo, the form encodeKey produces for a public
     * key. Bad key bytes throw RuntimeException wrapping the cause.
     */
    public static PublicKey decodePublicRsaKey(String base64) {
        final byte[] binKey = Base64.decode(base64, Base64.NO_PADDING);
        final X509EncodedKeySpec spec = new X509EncodedKeySpec(binKey);
        try {
            final KeyFactory factory = KeyFactory.getInstance("RSA");
            return factory.generatePublic(spec);
        } catch (GeneralSecurityException err) {
            throw new RuntimeException(err);
        }
    }

    /**
     * The private-key counterpart, which expects PKCS#8 bytes.
     */
    public static PrivateKey decodePrivateRsaKey(String base64) {
        final byte[] binKey = Base64.decode(base64, Base64.NO_PADDING);
        final PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(binKey);
        try {
            final KeyFactory factory = KeyFactory.getInstance("RSA");
            return factory.generatePrivate(spec);
        } catch (GeneralSecurityException err) {
            throw new RuntimeException(err);
        }
    }

    /**
     * NO_WRAP keeps the Base64 on one line, so exportPublicKeyToPEM places the line breaks itself.
     */
    public static String encodeKey(Key key) {
        byte[] binKey = key.getEncoded();
        String encKey = Base64.encodeToString(binKey, Base64.NO_WRAP);
        return encKey;
    }

    public static String exportPublicKeyToPEM(PublicKey key) {
        String encKey = encodeKey(key);
        // A 2048-bit key encodes to 392 Base64 characters, which split into six full lines of 64
        // characters and a seventh line of 8.
        encKey = StringUtils.splitToLines(encKey, 64);
        String pem = PUBLIC_KEY_PEM_START + "\n" + encKey + "\n" + PUBLIC_KEY_PEM_END;
        return pem;
    }

    /**
     * Removes both markers and every '\n', then trims, leaving only the Base64 body for
     * decodePublicRsaKey.
     */
    public static PublicKey importPublicRsaKeyFromPEM(String pem) {
        String encKey = pem;
        encKey = encKey.replace(PUBLIC_KEY_PEM_START, "");
        encKey = encKey.replace(PUBLIC_KEY_PEM_END, "");
        encKey = encKey.replace("\n", "");
        encKey = encKey.trim();
        PublicKey key = decodePublicRsaKey(encKey);
        return key;
    }

    /**
     * alg names a Signature algorithm such as SHA256withRSA; the whole array is signed in a single
     * update.
     */
    public static byte[] sign(byte[] data, PrivateKey key, String alg) {
        try {
            final Signature signature = Signature.getInstance(alg);
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException err) {
            throw new RuntimeException(err);
        }
    }

    /**
     * data2 is the signature checked against data. A mismatch returns false, while an unparseable
     * signature or a provider failure throws RuntimeException.
     */
    public static boolean verifySign(byte[] data, byte[] data2, PublicKey key, String alg) {
        try {
            final Signature signature = Signature.getInstance(alg);
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(data2);
        } catch (GeneralSecurityException err) {
            throw new RuntimeException(err);
        }
    }

    // --------------------- Pass ---------------------

    public static SecretKey deriveSecretKey(String pass) throws GeneralSecurityException {
        // Uses the fixed SALT, so the same password always yields the same key.
        return deriveSecretKey(pass, SALT);
    }

    /**
     * PBKDF2 stretches the password over ITERATIONS rounds into 256 bits, which become the raw AES
     * key bytes. An equal password and salt give an equal key.
     */
    public static SecretKey deriveSecretKey(String pass, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec keySpec = new PBEKeySpec(pass.toCharArray(), salt, ITERATIONS, 256);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBE_ALG);
        byte[] derivedBytes = keyFactory.generateSecret(keySpec).getEncoded();
        SecretKeySpec aes = new SecretKeySpec(derivedBytes, "AES");
        return aes;
    }

    /**
     * The random salt and password are discarded, so this key cannot be derived again; keep it,
     * for example with secretKeyToHexString, to reuse it.
     */
    public static SecretKey generateSecretKey() throws GeneralSecurityException {
        byte[] salt = generateSalt();
        String pass = generatePassword();
        return deriveSecretKey(pass, salt);
    }

    public static byte[] generateSalt() {
        Random rand = new SecureRandom();
        byte[] salt = new byte[32];
        rand.nextBytes(salt);
        return salt;
    }

    public static String generatePassword() {
        return UUID.randomUUID().toString();
    }

    public static String secretKeyToHexString(SecretKey key) {
        // getEncoded returns null for keys with no encoded form, and checkNotNull turns that into
        // IllegalArgumentException.
        byte[] binKey = checkNotNull(key.getEncoded());
        return Hex.encodeHexString(binKey);
    }

    public static SecretKey secretKeyFromHexString(String str) throws Hex.DecoderException {
        // Inverse of secretKeyToHexString: the decoded bytes become an AES key as they are.
        byte[] binKey = Hex.decodeHex(str.toCharArray());
        SecretKeySpec key = new SecretKeySpec(binKey, "AES");
        return key;
    }

    /**
     * Both digest helpers turn the checked NoSuchAlgorithmException into RuntimeException.
     */
    public static String md5(String s) {
        try {
            return hash("MD5", s);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String sha1(String s) {
        try {
            return hash("SHA-1", s);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String hash(String alg, String s) throws NoSuchAlgorithmException {
        MessageDigest m = MessageDigest.getInstance(alg);
        // UTF-8 is a charset every Java platform must support, so this catch is not expected to
        // run.
        try {
            m.update(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        byte[] digest = m.digest();
        return Hex.encodeHexString(digest);
    }
}
