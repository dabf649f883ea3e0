package com.sellerio.lib.packet.codec;

/**
 * The content is required by the superclass. ackId is not checked.
 */
public class ReceiptPacket extends SessionPacket {
    private String ackId;

    public ReceiptPacket(String content, String ackId) {
        super(content);
        this.ackId = ackId;
    }


}
