package com.sellerio.lib.model;

import com.sellerio.lib.packet.Packet;
import com.sellerio.lib.util.Preconditions2;

import java.util.Collection;

/**
 * Keeps the passed collection itself, so later changes by the caller show through.
 */
public class ConversationCollectionHolder {
    private final Collection<Packet> conversations;

    public ConversationCollectionHolder(Collection<Packet> conversations) {
        this.conversations = Preconditions2.checkNotNull(conversations);
    }

    public Collection<Packet> getConversations() {
        return conversations;
    }
}
