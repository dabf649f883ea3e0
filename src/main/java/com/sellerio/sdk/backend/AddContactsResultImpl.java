/*
 * Answers per-contact add outcomes from a map keyed by contact identity.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.utils.Preconditions;

import java.util.Map;

public class AddContactsResultImpl implements AddContactsResult {

    private final Map<String, AddContactResult> contactResults;

    public AddContactsResultImpl(Map<String, AddContactResult> contactResults) {
        // The map is kept by reference, so later changes to it by the caller show in lookups.
        this.contactResults = Preconditions.checkNotNull(contactResults);
    }

    @Override
    public AddContactResult getContactResult(String contactIdentity) {
        // A missing key gives null from get, and that null is handed to checkNotNull rather than
        // returned.
        return Preconditions.checkNotNull(contactResults.get(contactIdentity));
    }
}
