package com.sellerio.lib.packet;

import com.sellerio.sdk.utils.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A step of the identity verification handshake: "request", "answer" (value: the hash of the typed
 * numbers and the session's key id, which names both ends' keys), "result" ("verified" or
 * "failed") or "abort". When serialized, it is sent inside an encrypted envelope.
 */
public class HandshakePacket extends Packet {
    public static final String REQUEST = "request";
    public static final String ANSWER = "answer";
    public static final String RESULT = "result";
    public static final String ABORT = "abort";

    private final String step;
    private final String value;

    public HandshakePacket(String step, String value) {
        this.step = step;
        this.value = value;
    }

    /**
     * The answer for numbers in "first:second" form, sealed with the session of that key id.
     */
    public static HandshakePacket answer(String numbers, String keyId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((numbers + "/" + keyId).getBytes(StandardCharsets.UTF_8));
            return new HandshakePacket(ANSWER, Hex.encodeHexString(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getStep() {
        return step;
    }

    /** Null for a request or an abort. */
    public String getValue() {
        return value;
    }

    @Override
    public <TResult> TResult accept(PacketVisitor<TResult> visitor) {
        return visitor.visitHandshake(this);
    }
}
