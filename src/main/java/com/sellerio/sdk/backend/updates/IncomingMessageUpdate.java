/*
 * Carries one received chat message: its text, the ids of the message, chat and sender, and the
 * send time, all fixed at construction and read back through getters.
 */
package com.sellerio.sdk.backend.updates;

import android.text.TextUtils;

import com.sellerio.sdk.utils.Preconditions;

import org.joda.time.DateTime;

public class IncomingMessageUpdate implements Update {
    private final String mContent;
    private final String mMessageId;
    private final String mChatId;
    private final String mSenderId;
    private final DateTime mSentTime;

    public IncomingMessageUpdate(String content, String messageId,
                                 String chatId, String senderId, DateTime sentTime) {
        // TextUtils.isEmpty treats null as empty, so a null or empty id already fails here with an
        // argument error; the later null checks on these ids therefore never trip.
        Preconditions.checkArgument(!TextUtils.isEmpty(messageId));
        Preconditions.checkArgument(!TextUtils.isEmpty(chatId));
        Preconditions.checkArgument(!TextUtils.isEmpty(senderId));
        // Content only has to be non-null, so an empty message body is accepted.
        mContent = Preconditions.checkNotNull(content);
        mMessageId = Preconditions.checkNotNull(messageId);
        mChatId = Preconditions.checkNotNull(chatId);
        mSenderId = Preconditions.checkNotNull(senderId);
        mSentTime = Preconditions.checkNotNull(sentTime);
    }

    public String getMessageId() {
        return mMessageId;
    }

    public DateTime getSentTime() {
        return mSentTime;
    }

    public String getSenderId() {
        return mSenderId;
    }

    /** Content of the message. */
    public String getContent() {
        return mContent;
    }

    public String getChatId() {
        return mChatId;
    }
}
