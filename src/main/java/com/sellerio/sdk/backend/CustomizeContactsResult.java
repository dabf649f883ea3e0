/*
 * Looks up the customize outcome for one contact by its identity string.
 */
package com.sellerio.sdk.backend;

public interface CustomizeContactsResult {

    CustomizeContactResult getContactResult(String contactIdentity);
}
