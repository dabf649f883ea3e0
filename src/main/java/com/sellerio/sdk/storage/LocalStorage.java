/*
 * Contract for a local store of messages, chats, users and chat members. Records are built with
 * the create* factories, filled in through their setters and persisted with the save* methods. The
 * load* methods read records back by id, by chat or by external id. replaceChatMembers sets a
 * chat's whole member list in one call, and close ends use of the store.
 */
package com.sellerio.sdk.storage;

import java.util.Collection;

public interface LocalStorage {

    void close();

    void saveMessages(Collection<MessageData> messages);

    Collection<MessageData> loadLastMessages(Collection<String> ids);

    void saveUsers(Collection<UserData> users);

    void saveChats(Collection<ChatData> chats);

    Collection<MessageData> loadMessages(Collection<String> ids);

    Collection<ChatData> loadChats();

    Collection<UserData> loadUsers(Collection<String> ids);

    UserData createUserData(String id);

    MessageData createMessageData(String id);

    ChatData createChatData(String id);

    ChatMemberData createChatMemberData(String guid, String chatId, String userId);

    ChatMemberData loadChatMember(String guid);

    ChatData loadChat(String chatId);

    Collection<MessageData> loadMessages(String chatId, String fromTime, int limit);

    Collection<MessageData> loadMessagesByExternalId(Collection<String> externalIds);

    void removeAllMessages();

    void replaceChatMembers(String chatId, Collection<ChatMemberData> chatMembers);

    Collection<ChatMemberData> loadChatMembers(String chatId);
}
