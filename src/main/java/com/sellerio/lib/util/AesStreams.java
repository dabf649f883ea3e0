/*
 * Wraps AES in CBC mode around streams: encryptStreamAndClose writes a fresh random IV and then
 * the ciphertext, counting bytes as they pass, and decryptTo reads that IV back from the head of
 * the stream before decrypting the rest. paddedLength predicts the encrypted size, and keyFromHex
 * turns a hex string into the key both directions need.
 */
package com.sellerio.lib.util;

import com.sellerio.sdk.utils.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * File encryption for attachments: AES/CBC/PKCS5Padding with a random 16-byte IV written before
 * the ciphertext.
 */
public class AesStreams {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int BLOCK = 16;

    /** Length of the encrypted form of size plain bytes, IV included. */
    public static long paddedLength(long size) {
        // PKCS5 always adds 1 to 16 bytes of padding, so the ciphertext is the next whole block
        // above size; for example size 31 gives 16 + (1 + 1) * 16 = 48, size 32 gives 16 + (2 + 1)
        // * 16 = 64, and size 0 gives 32.
        return BLOCK + (size / BLOCK + 1) * BLOCK;
    }

    /** Encrypts in to out, closes both and returns the number of bytes written. */
    public static long encryptStreamAndClose(InputStream in, OutputStream out, SecretKey key,
            StreamUtils.CopyProgressCallback callback) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[BLOCK];
        // A new IV for each call makes two encryptions of the same plaintext under one key differ.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        CountingOutputStream counter = new CountingOutputStream(out);
        // The IV goes through the counter, so the returned count includes its 16 bytes, as
        // paddedLength does.
        counter.write(iv);
        // Closing the CipherOutputStream writes the final padded block and closes counter and out
        // with it; count is read only after that.
        StreamUtils.copyAndClose(in, new CipherOutputStream(counter, cipher), callback);
        return counter.count;
    }

    /** Decrypts what encryptStreamAndClose wrote; the streams stay open. */
    public static long decryptTo(InputStream in, OutputStream out, SecretKey key,
            StreamUtils.CopyProgressCallback callback) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[BLOCK];
        int read = 0;
        while (read < BLOCK) {
            // One read may return fewer bytes than asked, so this loops until all 16 IV bytes are
            // in; end of stream before that fails.
            int r = in.read(iv, read, BLOCK - read);
            if (r < 0) {
                throw new IOException("Encrypted stream too short");
            }
            read += r;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // Returns what StreamUtils.copy reports for the plaintext; in and out are left open here.
        return StreamUtils.copy(new CipherInputStream(in, cipher), out, callback);
    }

    public static SecretKey keyFromHex(String hex) throws Exception {
        return CryptoUtils.secretKeyFromHexString(hex);
    }

    /**
     * Counts the bytes passed to out; only the two write overloads are overridden, and
     * FilterOutputStream's write(byte[]) routes to the three-argument one, so each byte is counted
     * once.
     */
    private static class CountingOutputStream extends java.io.FilterOutputStream {
        long count;

        CountingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writes the array straight to out instead of FilterOutputStream's byte-by-byte
            // default, adding len once.
            out.write(b, off, len);
            count += len;
        }
    }
}
