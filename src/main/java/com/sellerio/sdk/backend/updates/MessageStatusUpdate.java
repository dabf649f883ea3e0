/*
 * Reports a message's status for a single member by pairing the message id, the member guid and a
 * MessageStatus value. Unlike the info updates it implements Update directly, and each field must
 * be non-null, though empty strings are still accepted.
 */
package com.sellerio.sdk.backend.updates;

import com.sellerio.sdk.backend.MessageStatus;
import com.sellerio.sdk.utils.Preconditions;

public class MessageStatusUpdate implements Update {
    private final String mMessageId;
    private final String mMemberGuid;
    private final MessageStatus mMessageStatus;

    public MessageStatusUpdate(String messageId, String memberGuid, MessageStatus messageStatus) {
        mMessageId = Preconditions.checkNotNull(messageId);
        mMemberGuid = Preconditions.checkNotNull(memberGuid);
        mMessageStatus = Preconditions.checkNotNull(messageStatus);
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getMemberGuid() {
        return mMemberGuid;
    }

    public MessageStatus getMessageStatus() {
        return mMessageStatus;
    }
}
