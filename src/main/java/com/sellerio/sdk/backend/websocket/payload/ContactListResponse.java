/*
 * Gson target for the contacts in a contact-list reply, read by ApiClient.parseContactList.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactListResponse {

    @SerializedName("contactList")
    public List<Contact> contacts;
}
