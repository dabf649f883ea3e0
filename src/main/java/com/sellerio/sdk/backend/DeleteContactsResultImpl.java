/*
 * Answers per-contact delete outcomes from a caller-supplied map, kept by reference.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.utils.Preconditions;

import java.util.Map;

public class DeleteContactsResultImpl implements DeleteContactsResult {

    private final Map<String, DeleteContactResult> contactResults;

    public DeleteContactsResultImpl(Map<String, DeleteContactResult> contactResults) {
        this.contactResults = Preconditions.checkNotNull(contactResults);
    }

    @Override
    public DeleteContactResult getContactResult(String contactIdentity) {
        // A missing identity gives null from get, and that null goes to checkNotNull instead of
        // reaching the caller.
        return Preconditions.checkNotNull(contactResults.get(contactIdentity));
    }
}
