/*
 * Body for ApiClient.updateContactCustomizations, sent under contactListCustomizations. The
 * collection passes through checkNotNull, and the reply is read as ContactsUpdateResult.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class ContactCustomizationsRequest {

    @SerializedName("contactListCustomizations")
    public final Collection<ContactCustomization> contactCustomizations;

    public ContactCustomizationsRequest(Collection<ContactCustomization> contactCustomizations) {
        this.contactCustomizations = Preconditions.checkNotNull(contactCustomizations);
    }
}
