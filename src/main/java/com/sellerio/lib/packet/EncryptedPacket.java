package com.sellerio.lib.packet;

/**
 * Still-encrypted packet. data holds the ciphertext, and sessionId2 holds the JSON "sessionId"
 * value ("unspecified" when absent).
 */
public class EncryptedPacket extends Packet {
    private String data;
    /**
     * Separate from the inherited deliveryId, which decrypt() copies from this packet onto the
     * decrypted one.
     */
    private String sessionId2;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSessionId2() {
        return sessionId2;
    }

    public void setSessionId2(String sessionId2) {
        this.sessionId2 = sessionId2;
    }

    @Override
    public <TResult> TResult accept(PacketVisitor<TResult> visitor) {
        return visitor.visitEncrypted(this);
    }
}
