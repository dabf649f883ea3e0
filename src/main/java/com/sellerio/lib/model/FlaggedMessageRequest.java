/*
 * Extends MessageRequestA with a flagged value chosen at construction; there is no setter, so it
 * stays as given.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;

public class FlaggedMessageRequest extends MessageRequestA {
    private boolean flagged;

    public FlaggedMessageRequest(Message message, boolean flagged) {
        super(message);
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
