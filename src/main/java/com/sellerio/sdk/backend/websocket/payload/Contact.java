/*
 * One contact-list entry read from replies. presence is a primitive long, so a missing value reads
 * as 0.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class Contact {

    @SerializedName("contactID")
    public String contactId;

    @SerializedName("displayName")
    public String displayName;

    @SerializedName("avatar")
    public Avatar avatar;

    @SerializedName("presence")
    public long presence;

}
