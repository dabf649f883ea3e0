/*
 * Outcome of adding one contact: Error, Added or NotFound, with only Added carrying ContactData.
 */
package com.sellerio.sdk.backend;

public interface AddContactResult {

    public interface Error extends AddContactResult {
    }

    public interface Added extends AddContactResult {

        ContactData getContactData();
    }

    public interface NotFound extends AddContactResult {

    }
}
