/*
 * Round-trips 5000 bytes through AesStreams with a generated key. Encrypting must report exactly
 * as many bytes as it wrote, and as many as paddedLength predicts from the plain size. Decrypting
 * with the key rebuilt from its hex form must return the input. Decrypting with another key must
 * either throw or give different bytes.
 */
package com.sellerio.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sellerio.sdk.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKey;

import org.junit.Test;

/** The attachment encryption: what the uploader encrypts, the download cache decrypts with the sent hex key. */
public class AesStreamsTest {

  @Test
  public void decryptsWithTheHexKeyWhatWasEncryptedAndPredictsTheLength() throws Exception {
    byte[] file = new byte[5000];
    // Fills the input with bytes 0..255 repeated, so any misplaced or dropped block changes the
    // output.
    for (int i = 0; i < file.length; i++) file[i] = (byte) i;
    SecretKey key = CryptoUtils.generateSecretKey();

    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
    long length = AesStreams.encryptStreamAndClose(new ByteArrayInputStream(file), encrypted, key, null);
    assertEquals(encrypted.size(), length);
    assertEquals(AesStreams.paddedLength(file.length), length);

    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    // The key travels as hex text and back, the way the receiver gets it, so both conversions must
    // agree for the file to come out.
    SecretKey received = AesStreams.keyFromHex(CryptoUtils.secretKeyToHexString(key));
    AesStreams.decryptTo(new ByteArrayInputStream(encrypted.toByteArray()), decrypted, received, null);
    assertArrayEquals(file, decrypted.toByteArray());

    // A wrong key passes the padding check by chance (about 1 in 256); the file must not come out.
    ByteArrayOutputStream wrong = new ByteArrayOutputStream();
    // Either outcome passes: an exception from the padding check, or output that differs from the
    // file.
    try {
      AesStreams.decryptTo(new ByteArrayInputStream(encrypted.toByteArray()), wrong,
          CryptoUtils.generateSecretKey(), null);
      assertFalse("another key decrypted the file", Arrays.equals(file, wrong.toByteArray()));
    } catch (IOException | GeneralSecurityException expected) {
    }
  }
}
