package com.sellerio.lib.model;

/**
 * The server reported that a chat member started typing in a chat.
 */
public class TypingEvent {
    private final long chatId;
    private final long userId;

    public TypingEvent(long chatId, long userId) {
        this.chatId = chatId;
        this.userId = userId;
    }

    public long getChatId() {
        return chatId;
    }

    public long getUserId() {
        return userId;
    }
}
