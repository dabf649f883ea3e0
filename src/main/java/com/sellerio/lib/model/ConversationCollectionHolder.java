/*
 * Holds a Collection of Packet objects that passes through checkNotNull at construction;
 * getConversations returns it as stored, with no unmodifiable wrapper added here.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.packet.Packet;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class ConversationCollectionHolder {
    private final Collection<Packet> conversations;

    public ConversationCollectionHolder(Collection<Packet> conversations) {
        this.conversations = Preconditions.checkNotNull(conversations);
    }

    public Collection<Packet> getConversations() {
        return conversations;
    }
}
