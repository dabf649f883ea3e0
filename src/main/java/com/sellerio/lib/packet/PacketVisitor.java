/*
 * One method per concrete packet kind; each subclass's accept calls its own method, so a new kind
 * needs a method here and in every visitor.
 */
package com.sellerio.lib.packet;

public interface PacketVisitor<TResult> {
    TResult visitDeleteMessage(DeleteMessagePacket p);
    TResult visitEncrypted(EncryptedPacket p);
    TResult visitHandshake(HandshakePacket p);
    TResult visitMessage(MessagePacket p);
    TResult visitUnreadable(UnreadablePacket p);
    TResult visitVoipAction(VoipActionPacket p);
    TResult visitVoipRequest(VoipRequestPacket p);
}
