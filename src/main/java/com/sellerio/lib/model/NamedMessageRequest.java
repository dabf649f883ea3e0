/*
 * Extends MessageBase with an unchecked label and a sent flag that starts false and only ever
 * becomes true here.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;

public class NamedMessageRequest extends MessageBase {
    private boolean sent = false;
    private final String label;

    public NamedMessageRequest(Message message, String label) {
        super(message);
        this.label = label;
    }

    /**
     * Returns true whatever the current state; calling it again leaves sent true.
     */
    public boolean markSent() {
        sent = true;
        return true;
    }

    public boolean isSent() {
        return sent;
    }

    public String getLabel() {
        return label;
    }
}
