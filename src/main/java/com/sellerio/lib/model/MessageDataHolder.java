package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.lib.util.Preconditions2;

/**
 * Pairs a Message with its Progress; both go through checkNotNull and stay fixed.
 */
public class MessageDataHolder {
    private final Message message;
    private final Progress data;

    public MessageDataHolder(Message message, Progress data) {
        this.message = Preconditions2.checkNotNull(message);
        this.data = Preconditions2.checkNotNull(data);
    }

    public Message getMessage() {
        return message;
    }

    public Progress getData() {
        return data;
    }
}
