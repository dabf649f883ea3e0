/*
 * Contract for the messaging backend: login and activation state, server calls that throw
 * RequestException, and a Listener for updates pushed from the server. Batch contact calls return
 * result objects queried per contact identity, and outgoing edits use the Out and Customizations
 * builder types.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.backend.exception.RequestException;
import com.sellerio.sdk.backend.updates.IncomingMessageUpdate;
import com.sellerio.sdk.backend.updates.InfoMessageUpdate;
import com.sellerio.sdk.backend.updates.MessageStatusUpdate;

import java.util.Collection;
import java.util.List;

public interface BackendApi {

    void login(String storageType, String password);

    void logout();

    boolean isLoggedIn();

    BackendSession getSession();

    /**
     * Receives the onUpdates, session-state, device-lock and authorization callbacks declared in
     * Listener below.
     */
    void setListener(BackendApi.Listener listener);

    void activate();

    boolean isActive();

    void deactivate();

    /**
     * Sends the branch to look in; null asks without one.
     */
    AppUpdate checkForUpdates(String branch) throws RequestException;

    // common server operations
    void requestSession(String virtualPhone) throws RequestException;

    void registerDevice(String token, String locale, int clientVersion, int protocolVersion) throws RequestException;

    void deleteDevice() throws RequestException;

    CompanyInfo getCompanyInfo() throws RequestException;

    UserInfo getUserInfo() throws RequestException;

    void setUserInfo(UserInfoOut userInfo) throws RequestException;

    /**
     * Takes OutgoingMessageData, each holding a chat id and per-member texts, and returns a list
     * of strings.
     */
    List<String> sendMessages(List<OutgoingMessageData> outgoingMessages) throws RequestException;

    void sendMessagesRead(Collection<String> messageIds) throws RequestException;

    void sendTyping(String chatId) throws RequestException;

    void setOnline(boolean online) throws RequestException;

    /**
     * Keys travel as already serialized byte arrays, one array per key.
     */
    void uploadKeys(Collection<byte[]> serializedKeys, boolean uploadRequired) throws RequestException;

    Collection<ChatDataWithMembers> getChats() throws RequestException;

    ChatData getChat(String chatId) throws RequestException;

    Collection<ChatMemberData> getChatMembers(String chatId) throws RequestException;

    /**
     * Returns the new chat together with its members, as ChatDataWithMembers.
     */
    ChatDataWithMembers createChat(String name, Collection<String> chatMembers, int chatType) throws RequestException;

    void customizeChat(String chatId, ChatCustomizations chatCustomizations) throws RequestException;

    void deleteChat(String chatId) throws RequestException;

    Collection<ChatMemberData> addChatMembers(String chatId, Collection<String> members) throws RequestException;

    void deleteChatMembers(String chatId, Collection<String> members) throws RequestException;

    Collection<ContactData> getContactList() throws RequestException;

    /**
     * The result is queried through AddContactsResult.getContactResult, one outcome per contact
     * identity.
     */
    AddContactsResult addContacts(Collection<String> phones) throws RequestException;

    /**
     * Each ContactCustomizations names its contact by id; outcomes come back per identity as
     * Updated, NotFound or Error.
     */
    CustomizeContactsResult customizeContacts(Collection<ContactCustomizations> customizations) throws RequestException;

    /**
     * Outcomes are Deleted or Error; there is no NotFound case for deletion.
     */
    DeleteContactsResult deleteContacts(Collection<String> contactUserIds) throws RequestException;


    interface Listener {

        /**
         * Delivers incoming messages, status changes and info messages together as three
         * collections in one call.
         */
        void onUpdates(Collection<IncomingMessageUpdate> incomingMessages, Collection<MessageStatusUpdate> messageStatuses, Collection<InfoMessageUpdate> messages);

        void onSessionStateChanged();

        void onDeviceLocked();

        void onAuthorizationFailed();
    }
}
