/*
 * Subclass of MessageBase that adds nothing; the message is stored unchecked.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;

public class MessageRequestA extends MessageBase {
    public MessageRequestA(Message message) {
        super(message);
    }
}
