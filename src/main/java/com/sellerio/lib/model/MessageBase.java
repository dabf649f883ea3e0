/*
 * Base for the message request types; stores the Message as given, without any null check.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;

public class MessageBase {
    private final Message message;

    public MessageBase(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
