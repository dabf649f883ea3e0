/*
 * Holds one Attachment, kept in the field named update, which is checked by checkNotNull and fixed
 * after construction.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.core.Attachment;
import com.sellerio.sdk.utils.Preconditions;

public class ContextHolder {
    private final Attachment update;

    public ContextHolder(Attachment update) {
        this.update = Preconditions.checkNotNull(update);
    }

    public Attachment getUpdate() {
        return update;
    }
}
