package com.sellerio.lib.model;

/**
 * The typing state of a user in a chat changed; read the new state from the typing tracker.
 */
public class ChatChangeEvent {
    private final long chatId;
    private final long userId;

    public ChatChangeEvent(long chatId, long userId) {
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
