/*
 * Encrypts outgoing packet data for PacketCodec's serializer. getSessionId goes into the
 * envelope's "sessionId" so the receiver can record it as keyId. The exception is unchecked, so it
 * passes out of visitor methods that declare none.
 */
package com.sellerio.lib.packet.codec;

public interface SessionCipher {
    String getSessionId();

    String encryptString(String message) throws SessionCipherException;
    String encryptBytes(byte[] bytes) throws SessionCipherException;

    static class SessionCipherException extends RuntimeException {
        public SessionCipherException(Throwable cause) {
            super(cause);
        }
    }
}
