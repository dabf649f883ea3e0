/*
 * A user record in LocalStorage, with a fixed id and an editable name.
 */
package com.sellerio.sdk.storage;

public interface UserData {
    String getId();

    String getName();
    void setName(String value);
}
