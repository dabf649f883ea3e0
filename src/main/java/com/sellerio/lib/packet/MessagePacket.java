/*
 * Carries one chat message payload plus an optional self-destruct timeout; PacketCodec writes the
 * payload under "data" and dispatches it through visitMessage.
 */
package com.sellerio.lib.packet;

import com.sellerio.lib.message2.Message;

public class MessagePacket extends Packet {
    private Message content;
    /**
     * PacketCodec writes this only when it is greater than zero, and leaves it at 0 on read when
     * the JSON has no "destructionTimeout".
     */
    private long destructionTimeout;

    public Message getContent() {
        return content;
    }

    public void setContent(Message content) {
        this.content = content;
    }

    public long getDestructionTimeout() {
        return destructionTimeout;
    }

    public void setDestructionTimeout(long destructionTimeout) {
        this.destructionTimeout = destructionTimeout;
    }

    @Override
    public <TResult> TResult accept(PacketVisitor<TResult> visitor) {
        return visitor.visitMessage(this);
    }
}
