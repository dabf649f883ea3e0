/*
 * Serializable copy of a ContactCustomizations: the constructor reads the contact id, display name
 * and avatar from it, converting the avatar into this package's Avatar type.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.backend.AvatarDataOut;
import com.sellerio.sdk.backend.ContactCustomizations;

public class ContactCustomization {
    @SerializedName( value = "contactID" )
    public String contactId;

    @SerializedName( value = "displayName" )
    public String displayName;

    @SerializedName( value = "avatar" )
    public Avatar avatar;

    public ContactCustomization( ContactCustomizations customizations ) {
        contactId = customizations.getContactId();
        displayName = customizations.getDisplayName();
        AvatarDataOut avatar = customizations.getAvatar();
        // A missing avatar stays null instead of being passed to the Avatar constructor.
        this.avatar = ( avatar != null ) ? new Avatar( avatar ) : null;
    }
}
