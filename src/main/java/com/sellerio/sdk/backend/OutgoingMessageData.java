/*
 * One message to send: a chat id, per-member texts as MemberText, and an id.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class OutgoingMessageData {

    private final String mId;
    private final String mChatId;
    private final Collection<MemberText> mContent;


    public OutgoingMessageData(
            String chatId,
            Collection<MemberText> content,
            String id) {
        // The chat id and content are checked with checkNotNull; the id is not, so it may be null.
        // The content collection is kept by reference.
        this.mChatId = Preconditions.checkNotNull(chatId);
        this.mContent = Preconditions.checkNotNull(content);
        this.mId = id;
    }


    public String getChatId() {
        return mChatId;
    }

    public Collection<MemberText> getContent() {
        return mContent;
    }

    public String getId() {
        return mId;
    }
}
