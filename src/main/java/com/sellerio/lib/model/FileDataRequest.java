/*
 * Holds one Chat, checked by checkNotNull and fixed, as the base for file request types.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Chat;
import com.sellerio.sdk.utils.Preconditions;

public class FileDataRequest {
    private final Chat chat;

    public FileDataRequest(Chat chat) {
        this.chat = Preconditions.checkNotNull(chat);
    }

    public Chat getChat() {
        return chat;
    }

    /**
     * Reads the id field of the chat directly on every call.
     */
    public long getId() {
        return chat.id;
    }
}
