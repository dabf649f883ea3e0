/*
 * Body for ApiClient.deleteContacts listing the contact IDs to remove. The collection passes
 * through checkNotNull and is sent as contactsToDelete.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class DeleteContactsRequest {

    @SerializedName("contactsToDelete")
    public final Collection<String> contactsToDelete;

    public DeleteContactsRequest(Collection<String> contactsToDelete) {
        this.contactsToDelete = Preconditions.checkNotNull(contactsToDelete);
    }
}
