/*
 * A read-only link between a chat and a user, looked up by its guid.
 */
package com.sellerio.sdk.storage;

public interface ChatMemberData {
    String getChatId();
    String getGuid();
    String getUserId();
}
