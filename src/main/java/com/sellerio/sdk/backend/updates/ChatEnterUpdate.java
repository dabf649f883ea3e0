package com.sellerio.sdk.backend.updates;

/**
 * Triggered when either self or members of the chat enter the chat.
 */
public class ChatEnterUpdate extends ChatMembersUpdate {
    /**
     * selfEntered is true when the own side entered rather than other members.
     */
    public ChatEnterUpdate(String messageId, String chatId, boolean selfEntered) {
        super(messageId, chatId, selfEntered);
    }
}
