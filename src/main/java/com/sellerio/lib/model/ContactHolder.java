/*
 * Holds one ContactData that is fixed at construction after checkNotNull; getContact hands back
 * that same reference.
 */
package com.sellerio.lib.model;

import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.sdk.backend.ContactData;

public class ContactHolder {
    private final ContactData contact;

    public ContactHolder(ContactData contact) {
        this.contact = Preconditions.checkNotNull(contact);
    }

    public ContactData getContact() {
        return contact;
    }
}
