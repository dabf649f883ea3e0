/*
 * Wraps a ContactTransferRequest, checked by checkNotNull and fixed, as the shared base for
 * request-context types that need its Uri.
 */
package com.sellerio.lib.model;

import android.net.Uri;

import com.sellerio.lib.core.ContactTransferRequest;
import com.sellerio.sdk.utils.Preconditions;

public class ContextBase {
    private final ContactTransferRequest request;

    public ContextBase(ContactTransferRequest request) {
        this.request = Preconditions.checkNotNull(request);
    }

    public ContactTransferRequest getRequest() {
        return request;
    }

    /**
     * Asks the wrapped request on every call and stores nothing here.
     */
    public Uri getUri() {
        return request.getUri();
    }
}
