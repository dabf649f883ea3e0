package com.sellerio.lib.model;

import com.sellerio.lib.core.Attachment;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Wraps one Attachment, passed through checkNotNull and fixed afterwards.
 */
public class ContextHolder {
    private final Attachment context;

    public ContextHolder(Attachment context) {
        this.context = Preconditions.checkNotNull(context);
    }

    public Attachment getContext() {
        return context;
    }
}
