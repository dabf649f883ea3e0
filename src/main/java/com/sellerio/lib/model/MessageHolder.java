package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.util.Preconditions2;

/**
 * Unlike MessageBase, this passes the message through checkNotNull.
 */
public class MessageHolder {
    private final Message message;

    public MessageHolder(Message message) {
        this.message = Preconditions2.checkNotNull(message);
    }

    public Message getMessage() {
        return message;
    }
}
