/*
 * Chat details plus the chat's member list, as returned when chats are created or listed.
 */
package com.sellerio.sdk.backend;

import java.util.Collection;

public interface ChatDataWithMembers extends ChatData {

    Collection<ChatMemberData> getMembers();
}
