package com.sellerio.lib.model;

import android.net.Uri;

import com.sellerio.lib.core.ContactTransferRequest;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Base for requests that wrap a ContactTransferRequest; getUri reads through to it on every call.
 */
public class ContextBase {
    private final ContactTransferRequest context;

    public ContextBase(ContactTransferRequest context) {
        this.context = Preconditions.checkNotNull(context);
    }

    public ContactTransferRequest getContext() {
        return context;
    }

    public Uri getUri() {
        return context.getUri();
    }
}
