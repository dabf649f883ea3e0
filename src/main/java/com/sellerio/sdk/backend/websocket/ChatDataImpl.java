/*
 * Exposes a chat payload through the ChatData interface by reading fields live from the wrapped
 * object; the constructor checks the required fields up front.
 */
package com.sellerio.sdk.backend.websocket;

import com.sellerio.sdk.backend.ChatData;
import com.sellerio.sdk.backend.websocket.payload.ChatInfo;
import com.sellerio.sdk.utils.Preconditions;

public class ChatDataImpl implements ChatData {
    private final ChatInfo chatInfo;

    public ChatDataImpl(ChatInfo chatInfo) {
        this.chatInfo = Preconditions.checkNotNull(chatInfo);
        Preconditions.checkNotNull(chatInfo);
        Preconditions.checkNotNull(chatInfo.chatId);
        Preconditions.checkNotNull(chatInfo.ownerId);
        Preconditions.checkNotNull(chatInfo.userLimit);
    }

    @Override
    public String getId() {
        return this.chatInfo.chatId;
    }

    @Override
    public String getName() {
        // The chat name is not validated, so it can be null.
        return this.chatInfo.chatName;
    }

    @Override
    public String getOwnerId() {
        return this.chatInfo.ownerId;
    }

    @Override
    public int getUserLimit() {
        return this.chatInfo.userLimit;
    }

    @Override
    public long getCreationTimeMillis() {
        // creationTime is not checked in the constructor, so a missing value fails only when this
        // getter is called, on each call.
        return Preconditions.checkNotNull(this.chatInfo.creationTime).longValue();
    }
}
