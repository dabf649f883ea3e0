/*
 * Abstract base for every packet kind, holding the envelope metadata they share and an accept hook
 * for double dispatch through PacketVisitor. PacketCodec's deserialize and decrypt copy these four
 * fields from the outer packet after decoding, so the decoded JSON never supplies them.
 */
package com.sellerio.lib.packet;

import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.User;

import org.joda.time.DateTime;

public abstract class Packet {
    /**
     * Also becomes the ack id of the ReceiptPacket built by PacketCodec.serialize.
     */
    private String deliveryId;
    private User peer;
    private ChatMember conversation;
    private DateTime timestamp;

    public String getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }

    public User getPeer() {
        return peer;
    }

    public void setPeer(User peer) {
        this.peer = peer;
    }

    public ChatMember getConversation() {
        return conversation;
    }

    public void setConversation(ChatMember conversation) {
        this.conversation = conversation;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public abstract <TResult> TResult accept(PacketVisitor<TResult> visitor);
}
