package com.sellerio.lib.model;

import com.sellerio.lib.core.Attachment;
import com.sellerio.lib.util.Preconditions2;

/**
 * Wraps one Attachment, passed through checkNotNull and fixed afterwards.
 */
public class ContextHolder {
    private final Attachment context;

    public ContextHolder(Attachment context) {
        this.context = Preconditions2.checkNotNull(context);
    }

    public Attachment getContext() {
        return context;
    }
}
