package com.sellerio.lib.model;

import com.sellerio.lib.util.Preconditions2;

/**
 * Wraps one NamedMessageRequest, which stays fixed for the holder's lifetime.
 */
public class NamedMessageHolder {
    private final NamedMessageRequest request;

    public NamedMessageHolder(NamedMessageRequest request) {
        this.request = Preconditions2.checkNotNull(request);
    }

    public NamedMessageRequest getRequest() {
        return request;
    }
}
