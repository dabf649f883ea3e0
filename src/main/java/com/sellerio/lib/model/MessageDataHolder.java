/*
 * Pairs a Message with a Progress value; both pass through checkNotNull and stay fixed. Unlike
 * MessageBase, it rejects a null message through that check.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.sdk.utils.Preconditions;

public class MessageDataHolder {
    private final Message message;
    private final Progress data;

    public MessageDataHolder(Message message, Progress data) {
        this.message = Preconditions.checkNotNull(message);
        this.data = Preconditions.checkNotNull(data);
    }

    public Message getMessage() {
        return message;
    }

    public Progress getData() {
        return data;
    }
}
