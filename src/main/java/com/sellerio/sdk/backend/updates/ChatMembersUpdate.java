/*
 * Records a change to a chat's membership as the chat id plus a flag for whether the own side was
 * affected; the enter and leave updates reuse it, and the chat id must be non-null.
 */
package com.sellerio.sdk.backend.updates;

import com.sellerio.sdk.utils.Preconditions;

/**
 * Triggered when either self or members of the chat change.
 */
public class ChatMembersUpdate extends InfoMessageUpdate {
    private final String mChatId;
    private final boolean mSelfAffected;

    public ChatMembersUpdate(String messageId, String chatId, boolean selfAffected) {
        super(messageId);
        mChatId = Preconditions.checkNotNull(chatId);
        mSelfAffected = selfAffected;
    }

    public String getChatId() {
        return mChatId;
    }

    public boolean isSelfAffected() {
        return mSelfAffected;
    }
}
