/*
 * Looks up the add outcome for one contact by its identity string.
 */
package com.sellerio.sdk.backend;

public interface AddContactsResult {

    AddContactResult getContactResult(String contactIdentity);
}
