/*
 * Read-only chat details: id, name, owner, creation time in milliseconds, and user limit.
 */
package com.sellerio.sdk.backend;

public interface ChatData {

    String getId();

    String getName();

    String getOwnerId();

    long getCreationTimeMillis();

    int getUserLimit();
}
