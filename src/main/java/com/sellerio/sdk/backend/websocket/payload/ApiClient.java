/*
 * Builds JSON request strings for the backend and maps JSON replies back onto payload classes.
 * Each build method creates an ApiRequest from a URI and the caller's GUID, picks a verb, adds
 * params, headers or a body, and serializes it with the shared gson. Each parse method maps one
 * reply shape onto one class, so the caller pairs each built request with the matching parse
 * method. Every guid argument is checked by the ApiRequest constructor, not here.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class ApiClient {

    /**
     * Both registrations matter for every call. Without the factory, entries added with
     * addCustomHeader, which are transient, would be missing from the output. Without the
     * deserializer, SocketEvent values such as IncomingEvents.info would not go through
     * SocketEvent.EventDeserializer.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new ApiRequest.CustomHeadersAdapterFactory())
            .registerTypeAdapter(SocketEvent.class, new SocketEvent.EventDeserializer())
            .create();



    /**
     * userID, deviceType and deviceID go in params, authorization goes in headers, and userKey is
     * the single entry of a FormBody body. No setBody follows addFormField, so that form body is
     * what gets serialized.
     */
    public String buildAccessTokenRequest(String guid, String userId, String authorization, String userKey, String deviceType, String deviceId) {
        Preconditions.checkNotNull(guid);
        Preconditions.checkNotNull(userId);
        Preconditions.checkNotNull(authorization);
        Preconditions.checkNotNull(userKey);
        Preconditions.checkNotNull(deviceType);
        Preconditions.checkNotNull(deviceId);
        return new ApiRequest("/users/accessToken", guid).post()
                                                                .addParam("userID", userId)
                                                                .addParam("deviceType", deviceType)
                                                                .addParam("deviceID", deviceId)
                                                                .addHeader("authorization", authorization)
                                                                .addFormField("userKey", userKey).toJson(gson);
    }


    public GuidResponse parseGuid(JsonElement response) {
        return gson.fromJson(response, GuidResponse.class);
    }

    /**
     * Only the verb carries the state, PUT for online and DELETE for offline. The two requests
     * therefore differ only in their method property.
     */
    public String setOnline(String guid, boolean online) {
        ApiRequest apiRequest = new ApiRequest("/online", guid);
        if (online) {
            apiRequest.put();
        } else {
            apiRequest.delete();
        }
        return apiRequest.toJson(gson);
    }

    public String getUserInfo(String guid) {
        return new ApiRequest("/user/info", guid).get().toJson(gson);
    }

    public UserInfoResponse parseUserInfo(JsonElement response) {
        return gson.fromJson(response, UserInfoResponse.class);
    }

    /**
     * The profile is the body, and a null avatar in it is left out by Gson's default settings.
     */
    public String updateUserInfo(String guid, UserProfile info) {
        return new ApiRequest("/user/info", guid).put().setBody(info).toJson(gson);
    }

    public String getContactList(String guid) {
        return new ApiRequest("/contactlist", guid).get().toJson(gson);
    }

    public ContactListResponse parseContactList(JsonElement response) {
        return gson.fromJson(response, ContactListResponse.class);
    }

    public String addContacts(String guid, AddContactsRequest request) {
        Preconditions.checkNotNull(request);
        return new ApiRequest("/contactlist/contacts", guid).put().setBody(request).toJson(gson);
    }

    public AddContactsResult parseAddContacts(JsonElement response) {
        return gson.fromJson(response, AddContactsResult.class);
    }

    public String deleteContacts(String guid, DeleteContactsRequest request) {
        Preconditions.checkNotNull(request);
        return new ApiRequest("/contactlist/contacts", guid).delete().setBody(request).toJson(gson);
    }

    public DeleteContactsResult parseDeleteContacts(JsonElement response) {
        return gson.fromJson(response, DeleteContactsResult.class);
    }

    public String updateContactCustomizations(String guid, ContactCustomizationsRequest request) {
        Preconditions.checkNotNull(request);
        return new ApiRequest("/contactlist/customizations", guid).put().setBody(request).toJson(gson);
    }

    public ContactsUpdateResult parseContactsUpdate(JsonElement response) {
        return gson.fromJson(response, ContactsUpdateResult.class);
    }

    /**
     * Reading chat info and renaming a chat share /chats/info and differ only in verb and body.
     * The chat ID goes in params in both.
     */
    public String getChatInfo(String guid, String chatId) {
        Preconditions.checkNotNull(chatId);
        return new ApiRequest("/chats/info", guid).get().addParam("chatID", chatId).toJson(gson);
    }

    public String updateChatName(String guid, String chatId, ChatNameUpdate nameUpdate) {
        Preconditions.checkNotNull(chatId);
        return new ApiRequest("/chats/info", guid).put().addParam("chatID", chatId).setBody(nameUpdate).toJson(gson);
    }

    public ChatInfoResponse parseChatInfo(JsonElement response) {
        return gson.fromJson(response, ChatInfoResponse.class);
    }

    /**
     * Creating, deleting and listing chats all use /chats: PUT with a ChatCreateRequest, DELETE
     * with a ChatIdRequest, and GET.
     */
    public String createChat(String guid, ChatCreateRequest request) {
        Preconditions.checkNotNull(request);
        return new ApiRequest("/chats", guid).put().setBody(request).toJson(gson);
    }

    public ChatCreated parseChatCreated(JsonElement response) {
        return gson.fromJson(response, ChatCreated.class);
    }

    public String deleteChat(String guid, ChatIdRequest request) {
        Preconditions.checkNotNull(request);
        return new ApiRequest("/chats", guid).delete().setBody(request).toJson(gson);
    }

    public String getChats(String guid) {
        return new ApiRequest("/chats", guid).get().toJson(gson);
    }

    /**
     * Adding and removing users share /chats/users, with the chat ID in params and the user list
     * in the body. Only the verb and the request class differ.
     */
    public String addChatUsers(String guid, String chatId, AddUsersRequest request) {
        Preconditions.checkNotNull(chatId);
        Preconditions.checkNotNull(request);
        return new ApiRequest("/chats/users", guid).put().addParam("chatID", chatId).setBody(request).toJson(gson);
    }

    public AddedUsersResponse parseAddedUsers(JsonElement response) {
        return gson.fromJson(response, AddedUsersResponse.class);
    }

    public String removeChatUsers(String guid, String chatId, RemoveUsersRequest request) {
        Preconditions.checkNotNull(chatId);
        Preconditions.checkNotNull(request);
        return new ApiRequest("/chats/users", guid).delete().addParam("chatID", chatId).setBody(request).toJson(gson);
    }

    public ChatsResponse parseChats(JsonElement response) {
        return gson.fromJson(response, ChatsResponse.class);
    }

    public String getChatUsers(String guid, String chatId) {
        Preconditions.checkNotNull(chatId);
        return new ApiRequest("/chats/users", guid).get().addParam("chatID", chatId).toJson(gson);
    }

    public ChatBuddiesResponse parseChatBuddies(JsonElement response) {
        return gson.fromJson(response, ChatBuddiesResponse.class);
    }

    public String getAmazonCredentials(String guid, String chatId) {
        Preconditions.checkNotNull(chatId);
        return new ApiRequest("/amazonCredentials", guid).get().addParam("chatID", chatId).toJson(gson);
    }

    public CredentialsResponse parseCredentials(JsonElement response) {
        return gson.fromJson(response, CredentialsResponse.class);
    }

    /**
     * The branch goes in the body even though the verb is GET. parseAppVersion reads the reply.
     */
    public String getUpdates(String guid, BranchRequest request) {
        return new ApiRequest("/updates", guid).get().setBody(request).toJson(gson);
    }

    public AppVersion parseAppVersion(JsonElement json) {
        return gson.fromJson(json, AppVersion.class);
    }

    public String getCompanyInfo(String guid) {
        return new ApiRequest("/companyinfo", guid).get().toJson(gson);
    }

    public ContactBranding parseCompanyInfo(JsonElement response) {
        return gson.fromJson(response, ContactBranding.class);
    }

    /**
     * resetKeys is sent as the string "true" or "false" in params, and the keys collection becomes
     * a JSON array body. A null keys leaves the body null, so Gson omits it.
     */
    public String setKeys(String guid, Collection<SessionKey> keys, boolean resetKeys) {
        return new ApiRequest("/keys", guid).put().addParam("resetKeys", String.valueOf(resetKeys)).setBody(keys).toJson(gson);
    }

    public String createSession(String guid, GuidRequest request) {
        return new ApiRequest("/session", guid).put().setBody(request).toJson(gson);
    }

    public String registerDevice(String guid, LoginRequest request) {
        return new ApiRequest("/devices", guid).post().setBody(request).toJson(gson);
    }

    public String unregisterDevice(String guid) {
        return new ApiRequest("/devices", guid).delete().toJson(gson);
    }

    /**
     * The chat ID here is a custom header, so it appears as a top-level "chatID" property beside
     * method and uri, not inside params or headers.
     */
    public String setTyping(String guid, String chatId) {
        return new ApiRequest("/typing", guid).put().addCustomHeader("chatID", chatId).toJson(gson);
    }

    public String sendMessages(String guid, OutgoingEventsWrapper wrapper) {
        return new ApiRequest("/messages", guid).post().setBody(wrapper).toJson(gson);
    }

    public OutgoingEventsResponse parseOutgoingEvents(JsonElement response) {
        return gson.fromJson(response, OutgoingEventsResponse.class);
    }

    public IncomingEventsResponse parseIncomingEvents(JsonElement response) {
        return gson.fromJson(response, IncomingEventsResponse.class);
    }

    /**
     * Unlike the other parse methods, this one takes raw JSON text. The record's body stays a
     * JsonElement that can then go to one of the element-based parse methods.
     */
    public RequestRecord parseRequestRecord(String recordJson) {
        return gson.fromJson(recordJson, RequestRecord.class);
    }

    /**
     * Any reply element can be passed. A reply without an "error" property yields a null error
     * field.
     */
    public ErrorResponse parseError(JsonElement response) {
        return gson.fromJson(response, ErrorResponse.class);
    }
}
