/*
 * Answers per-contact customize outcomes from a caller-supplied map, kept by reference.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.utils.Preconditions;

import java.util.Map;

public class CustomizeContactsResultImpl implements CustomizeContactsResult {

    private final Map<String, CustomizeContactResult> contactResults;

    public CustomizeContactsResultImpl(Map<String, CustomizeContactResult> contactResults) {
        this.contactResults = Preconditions.checkNotNull(contactResults);
    }

    @Override
    public CustomizeContactResult getContactResult(String contactIdentity) {
        // An identity absent from the map yields null from get, which is then handed to
        // checkNotNull rather than returned.
        return Preconditions.checkNotNull(contactResults.get(contactIdentity));
    }
}
