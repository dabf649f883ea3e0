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
    private final String sessionId3;

    public UnreadablePacket(String id, String sessionId3) {
        this.id = Preconditions.checkNotNull(id);
        this.sessionId3 = Preconditions.checkNotNull(sessionId3);
    }

    public String getId() {
        return id;
    }

    public String getSessionId3() {
        return sessionId3;
    }

    @Override
    public <TResult> TResult accept(PacketVisitor<TResult> visitor) {
        return visitor.visitUnreadable(this);
    }
}
