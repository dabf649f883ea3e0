/*
 * Copies a chat member payload into guid, user id and display name, rejecting a null guid or user
 * id while leaving the name unchecked.
 */
package com.sellerio.sdk.backend.websocket;

import com.sellerio.sdk.backend.ChatMemberData;
import com.sellerio.sdk.backend.websocket.payload.ChatBuddy;
import com.sellerio.sdk.utils.Preconditions;

public class ChatMemberDataImpl implements ChatMemberData {
    private final String guid;
    private final String userId;
    private String name;

    public ChatMemberDataImpl(ChatBuddy member) {
        this.guid = Preconditions.checkNotNull(member.guid);
        this.userId = Preconditions.checkNotNull(member.userId);
        // The display name is copied as is, null included.
        this.name = member.displayName;
    }

    @Override
    public String getGuid() {
        return this.guid;
    }

    @Override
    public String getUserId() {
        return this.userId;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
