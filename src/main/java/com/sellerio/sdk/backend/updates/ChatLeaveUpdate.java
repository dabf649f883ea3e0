package com.sellerio.sdk.backend.updates;

/**
 * Triggered when either self or members of the chat leave the chat.
 */
public class ChatLeaveUpdate extends ChatMembersUpdate {
    /**
     * selfLeft is true when the own side left rather than other members.
     */
    public ChatLeaveUpdate(String messageId, String chatId, boolean selfLeft) {
        super(messageId, chatId, selfLeft);
    }
}
