package com.sellerio.lib.task;

import com.sellerio.lib.packet.UnreadablePacket;
import com.sellerio.lib.packet.Packet;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Holds a packet id and key id, both required non-null, and turns them into a credentials packet.
 */
public class ClientCredentials implements JobModel
{
    private final String packetId, keyId;

    public ClientCredentials(String packetId, String keyId)
    {
        this.packetId = Preconditions.checkNotNull(packetId);
        this.keyId = Preconditions.checkNotNull(keyId);
    }

    @Override
    public <TResult> TResult visit(UnreadableJobVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

    public String getPacketId()
    {
        return packetId;
    }

    public String getKeyId()
    {
        return keyId;
    }

    @Override
    public Packet getModel()
    {
        // A new packet is built on every call.
        return new UnreadablePacket(packetId, keyId);
    }
}
