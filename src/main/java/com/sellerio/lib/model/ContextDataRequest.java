package com.sellerio.lib.model;

import com.sellerio.lib.core.ContactTransferRequest;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Pairs the request with a Progress value; neither can change after construction.
 */
public class ContextDataRequest extends ContextBase {
    private final Progress data;

    public ContextDataRequest(ContactTransferRequest request, Progress data) {
        super(request);
        this.data = Preconditions.checkNotNull(data);
    }

    public Progress getData() {
        return data;
    }
}
