/*
 * Wraps a ContactTransferRequest with a flag that starts false. markFlagged sets it to true, and
 * nothing here clears it again.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.core.ContactTransferRequest;

public class FlaggedRequest extends ContextBase {
    private boolean flagged = false;

    public FlaggedRequest(ContactTransferRequest request) {
        super(request);
    }

    public void markFlagged() {
        flagged = true;
    }

    public boolean isFlagged() {
        return flagged;
    }

}
