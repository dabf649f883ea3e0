/*
 * Carries the IDs of contacts to add; ApiClient.addContacts sends it as the body of a PUT to the
 * contact-list contacts URI.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class AddContactsRequest {

    @SerializedName("contactsToAdd")
    public final Collection<String> contactsToAdd;

    public AddContactsRequest(Collection<String> contactsToAdd) {
        this.contactsToAdd = Preconditions.checkNotNull(contactsToAdd);
    }
}
