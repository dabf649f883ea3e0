/*
 * Plain call-control signal with an action and an optional reason; PacketCodec sends it
 * unencrypted as a "voip-action" envelope and maps both enums to lowercase strings.
 */
package com.sellerio.lib.packet;

public class VoipActionPacket extends Packet {
    private VoipAction action;
    private VoipReason reason;

    public VoipAction getAction() {
        return action;
    }

    public void setAction(VoipAction action) {
        this.action = action;
    }

    public VoipReason getReason() {
        return reason;
    }

    public void setReason(VoipReason reason) {
        this.reason = reason;
    }

    @Override
    public <TResult> TResult accept(PacketVisitor<TResult> visitor) {
        return visitor.visitVoipAction(this);
    }

    /**
     * Reading "request" yields a SessionEncryptedPacket instead of this class, so REQUEST appears
     * only when code sets it directly.
     */
    public static enum VoipAction {
        REQUEST,
        ACCEPT,
        DECLINE
    }

    public static enum VoipReason {
        BUSY
    }
}
