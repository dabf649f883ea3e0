/*
 * Opens the LocalStorage that belongs to the user identified by keyForUser.
 */
package com.sellerio.sdk.storage;

public interface LocalStorageManager {

    LocalStorage openStorage(String keyForUser);

}
