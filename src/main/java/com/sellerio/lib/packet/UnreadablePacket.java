package com.sellerio.lib.packet;

import com.sellerio.sdk.utils.Preconditions;

/**
 * Marks a packet that could not be read. Both fields are required at construction.
 */
public class UnreadablePacket extends Packet {
    private final String id;
    /**
     * Distinct from the inherited deliveryId; it is written to and read from the JSON "sessionId"
     * property.
     */
    private final String keyId;

    public UnreadablePacket(String id, String keyId) {
        this.id = Preconditions.checkNotNull(id);
        this.keyId = Preconditions.checkNotNull(keyId);
    }

    public String getId() {
        return id;
    }

    public String getKeyId() {
        return keyId;
    }

    @Override
    public <TResult> TResult accept(PacketVisitor<TResult> visitor) {
        return visitor.visitUnreadable(this);
    }
}
