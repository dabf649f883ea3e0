package com.sellerio.lib.task;

import com.sellerio.lib.packet.UnreadablePacket;
import com.sellerio.lib.packet.Packet;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Holds a client id and secret, both required non-null, and turns them into a credentials packet.
 */
public class ClientCredentials implements JobModel
{
    private final String clientId, clientSecret;

    public ClientCredentials(String clientId, String clientSecret)
    {
        this.clientId = Preconditions.checkNotNull(clientId);
        this.clientSecret = Preconditions.checkNotNull(clientSecret);
    }

    @Override
    public <TResult> TResult visit(UnreadableJobVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    @Override
    public Packet getModel()
    {
        // A new packet is built on every call.
        return new UnreadablePacket(clientId, clientSecret);
    }
}
