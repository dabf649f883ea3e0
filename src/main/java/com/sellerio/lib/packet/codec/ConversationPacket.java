package com.sellerio.lib.packet.codec;

import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.User;
import com.sellerio.sdk.utils.Preconditions;

import org.joda.time.DateTime;

/**
 * Outer packet handed to deserialize. All five fields are required at construction.
 */
public class ConversationPacket extends SessionPacket {
    private final String id;
    private final User peer;
    private final ChatMember conversation;
    private final DateTime timestamp;

    /**
     * deserialize reads the JSON body from content, then copies id, peer, conversation and
     * timestamp onto the decoded packet.
     */
    public ConversationPacket(String id,
                              String content,
                              User peer,
                              ChatMember conversation,
                              DateTime timestamp) {
        super(content);
        this.id = Preconditions.checkNotNull(id);
        this.peer = Preconditions.checkNotNull(peer);
        this.conversation = Preconditions.checkNotNull(conversation);
        this.timestamp = Preconditions.checkNotNull(timestamp);
    }

    public String getId() {
        return id;
    }

    public User getPeer() {
        return peer;
    }

    public ChatMember getConversation() {
        return conversation;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }
}
