/*
 * Wraps one NamedMessageRequest that passes through checkNotNull, so its sent flag can be read or
 * set through getRequest.
 */
package com.sellerio.lib.model;

import com.sellerio.sdk.utils.Preconditions;

public class NamedMessageHolder {
    private final NamedMessageRequest request;

    public NamedMessageHolder(NamedMessageRequest request) {
        this.request = Preconditions.checkNotNull(request);
    }

    public NamedMessageRequest getRequest() {
        return request;
    }
}
