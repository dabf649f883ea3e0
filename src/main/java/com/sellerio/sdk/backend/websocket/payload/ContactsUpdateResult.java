/*
 * Gson target for the customization-update reply, splitting contact IDs into updated, not found
 * and failed. Any list the reply omits stays null.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class ContactsUpdateResult {

    @SerializedName("contactsUpdated")
    public Collection<String> updated;

    @SerializedName("contactsNotFound" )
    public Collection<String> notFound;

    @SerializedName("contactsError")
    public Collection<String> errors;

}
