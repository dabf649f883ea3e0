/*
 * Subclass of MessageBase that adds nothing; the message is stored unchecked.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;

public class MessageRequestC extends MessageBase {
    public MessageRequestC(Message message) {
        super(message);
    }
}
