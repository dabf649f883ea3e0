/*
 * Common base for server info updates that carry a message id, which must be non-null; subclasses
 * add their own fields.
 */
package com.sellerio.sdk.backend.updates;

import com.sellerio.sdk.utils.Preconditions;

public abstract class InfoMessageUpdate implements Update {
    private final String mMessageId;

    public InfoMessageUpdate(String messageId) {
        mMessageId = Preconditions.checkNotNull(messageId);
    }

    public String getMessageId() {
        return mMessageId;
    }
}
