/*
 * A chat record that LocalStorage creates and loads, with a fixed id and an editable name.
 */
package com.sellerio.sdk.storage;

public interface ChatData {
    String getId();
    String getName();
    void setName(String value);
}
