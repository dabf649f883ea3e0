package com.sellerio.lib.packet;

/**
 * Still-encrypted packet. data holds the ciphertext, and keyId holds the JSON "sessionId"
 * value ("unspecified" when absent).
 */
public class EncryptedPacket extends Packet {
    private String data;
    /**
     * Separate from the inherited deliveryId, which decrypt() copies from this packet onto the
     * decrypted one.
     */
    private String keyId;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    @Override
    public <TResult> TResult accept(PacketVisitor<TResult> visitor) {
        return visitor.visitEncrypted(this);
    }
}
