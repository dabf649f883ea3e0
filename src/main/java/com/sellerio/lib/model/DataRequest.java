/*
 * Base for the media data and file request types; holds one Chat that passes through checkNotNull
 * and is fixed after construction.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Chat;
import com.sellerio.sdk.utils.Preconditions;

public class DataRequest {
    private final Chat chat;

    public DataRequest(Chat chat) {
        this.chat = Preconditions.checkNotNull(chat);
    }

    public Chat getChat() {
        return chat;
    }

}
