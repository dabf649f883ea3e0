/*
 * Request to delete the message named by id; accept routes it to visitDeleteMessage, and
 * PacketCodec sends the id as JSON "id".
 */
package com.sellerio.lib.packet;

public class DeleteMessagePacket extends Packet {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public <TResult> TResult accept(PacketVisitor<TResult> visitor) {
        return visitor.visitDeleteMessage(this);
    }
}
