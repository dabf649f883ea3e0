/*
 * Extends MessageBase with a seen flag that starts false; markSeen sets it to true, and the field
 * is also public.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;

public class SeenRequest extends MessageBase {
    public boolean seen;

    public SeenRequest(Message message) {
        super(message);
    }

    public void markSeen() {
        this.seen = true;
    }

    public boolean isSeen() {
        return seen;
    }
}
