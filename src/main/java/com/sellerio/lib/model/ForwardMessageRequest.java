/*
 * Extends MessageRequestB with a final forwarded value chosen at construction; the message itself
 * is not null-checked.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;

public class ForwardMessageRequest extends MessageRequestB {
    private final boolean forwarded;

    public ForwardMessageRequest(Message message, boolean forwarded) {
        super(message);
        this.forwarded = forwarded;
    }

    public boolean isForwarded() {
        return forwarded;
    }
}
