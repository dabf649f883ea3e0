/*
 * Looks up the delete outcome for one contact by its identity string.
 */
package com.sellerio.sdk.backend;

public interface DeleteContactsResult {

    DeleteContactResult getContactResult(String contactIdentity);
}
