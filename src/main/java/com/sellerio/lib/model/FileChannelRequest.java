package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.session.SessionState;
import com.sellerio.sdk.utils.Preconditions;

public class FileChannelRequest {
    private final Chat chat;
    private final SessionState previousStatus;

    /**
     * Only the chat is checked; previousStatus may be null, so getPreviousStatus callers must handle that.
     */
    public FileChannelRequest(Chat chat, SessionState previousStatus) {
        this.chat = Preconditions.checkNotNull(chat);
        this.previousStatus = previousStatus;
    }

    public Chat getChat() {
        return chat;
    }

    public SessionState getPreviousStatus() {
        return previousStatus;
    }
}
