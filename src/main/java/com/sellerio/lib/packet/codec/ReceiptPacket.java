package com.sellerio.lib.packet.codec;

/**
 * The session id is required by the superclass. ackId is not checked.
 */
public class ReceiptPacket extends SessionPacket {
    private String ackId;

    public ReceiptPacket(String sessionId, String ackId) {
        super(sessionId);
        this.ackId = ackId;
    }


}
