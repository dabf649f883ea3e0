/*
 * Holds one Message that passes through checkNotNull and is fixed; getMessage returns that same
 * reference.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;
import com.sellerio.sdk.utils.Preconditions;

public class MessageHolder {
    private final Message message;

    public MessageHolder(Message message) {
        this.message = Preconditions.checkNotNull(message);
    }

    public Message getMessage() {
        return message;
    }
}
