/*
 * Gson target for the delete-contacts reply, listing the IDs deleted and the IDs that failed.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class DeleteContactsResult {

    @SerializedName("contactsDeleted")
    public Collection<String> deleted;

    @SerializedName("contactsError")
    public Collection<String> errors;
}
