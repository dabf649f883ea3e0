/*
 * One chat member as user id, guid and name.
 */
package com.sellerio.sdk.backend;

public interface ChatMemberData {

    String getUserId();

    String getGuid();

    String getName();
}
