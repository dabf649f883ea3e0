package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;

/**
 * Subclass of MessageBase that adds nothing; the message is stored unchecked.
 */
public class TypingRequest extends MessageBase {
    public TypingRequest(Message message) {
        super(message);
    }
}
