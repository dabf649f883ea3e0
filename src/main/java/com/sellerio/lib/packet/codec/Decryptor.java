/*
 * Decrypts an EncryptedPacket's data string, either to packet JSON text or to voip key bytes.
 * Failures surface as the checked DecryptionException, which PacketCodec.decrypt passes on.
 */
package com.sellerio.lib.packet.codec;

public interface Decryptor {
    String decryptString(String s) throws DecryptionException;
    byte[] decryptBytes(String s) throws DecryptionException;

    static class DecryptionException extends Exception {
        public DecryptionException(Throwable cause) {
            super(cause);
        }
    }
}
