/*
 * Gson target for the reply to an add-contacts request. It splits the outcome into added contacts,
 * IDs not found and IDs that failed.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class AddContactsResult {

    @SerializedName("contactsAdded")
    public Collection<Contact> added;

    @SerializedName("contactsNotFound")
    public Collection<String> notFound;

    @SerializedName("contactsError")
    public Collection<String> errors;
}
