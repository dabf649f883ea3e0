/*
 * Extends MessageBase with read and delivered flags, both starting false. markRead implies
 * delivered, and neither flag can be cleared here.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;

public class ReadReceiptRequest extends MessageBase {
    private boolean read;
    private boolean delivered;

    public ReadReceiptRequest(Message message) {
        super(message);
    }

    /**
     * A message that has been read counts as delivered, so both flags are set together.
     */
    public void markRead() {
        read = true;
        delivered = true;
    }

    public boolean isRead() {
        return read;
    }

    public void markDelivered() {
        delivered = true;
    }

    public boolean isDelivered() {
        return delivered;
    }

}
