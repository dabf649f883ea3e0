/*
 * Subclass of ContextBase that adds nothing; the request goes through the inherited check.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.core.ContactTransferRequest;

public class ContextRequest extends ContextBase {
    public ContextRequest(ContactTransferRequest request) {
        super(request);
    }
}
