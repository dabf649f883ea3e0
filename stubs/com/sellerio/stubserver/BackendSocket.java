package com.sellerio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellerio.stubserver.ServerState.Account;
import com.sellerio.stubserver.ServerState.Chat;
import com.sellerio.stubserver.ServerState.Contact;
import com.sellerio.stubserver.ServerState.Device;
import com.sellerio.stubserver.ServerState.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

/**
 * Stand-in for the chat backend: one WebSocket connection of a device. Requests are JSON envelopes
 * {method, uri, params, headers, body, clientID}; each gets {clientID, status, body}. After
 * POST /users/accessToken the connection belongs to one device, which gets its pushed items as
 * {method: GET, uri: /messages, body: {incomingEvents: {messages, statuses, info}}}.
 */
class BackendSocket extends NanoWSD.WebSocket {

    /** A reply: the status and the body (or null). */
    static class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final ServerState state;
    private Device device;
    /** Events for this socket that a request of its own caused; they follow its reply, as a client expects. */
    private List<JsonObject> heldEvents;

    BackendSocket(NanoHTTPD.IHTTPSession handshake, ServerState state) {
        super(handshake);
        this.state = state;
    }

    @Override
    protected void onOpen() {
    }

    @Override
    protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        synchronized (state) {
            if (device != null && device.socket == this) {
                device.socket = null;
                goOffline(device);
            }
        }
    }

    @Override
    protected void onPong(NanoWSD.WebSocketFrame pong) {
    }

    @Override
    protected void onException(IOException exception) {
    }

    @Override
    protected void onMessage(NanoWSD.WebSocketFrame frame) {
        JsonObject request = JsonParser.parseString(frame.getTextPayload()).getAsJsonObject();
        JsonObject response = new JsonObject();
        response.add("clientID", request.get("clientID"));
        Reply reply;
        boolean signedIn = false;
        synchronized (state) {
            heldEvents = new ArrayList<>();
            try {
                String method = string(request, "method");
                String uri = string(request, "uri");
                if ("POST".equals(method) && "/users/accessToken".equals(uri)) {
                    reply = accessToken(request);
                    signedIn = true;
                } else if (device == null) {
                    throw new Failure(403, "not signed in");
                } else {
                    reply = handle(method + " " + uri, request, request.get("body"));
                }
            } catch (Failure failure) {
                JsonObject error = new JsonObject();
                error.addProperty("error", failure.getMessage());
                reply = new Reply(failure.status, error);
            } catch (RuntimeException e) {
                JsonObject error = new JsonObject();
                error.addProperty("error", String.valueOf(e));
                reply = new Reply(400, error);
            }
            response.addProperty("status", reply.status);
            if (reply.body != null) {
                response.add("body", reply.body);
            }
            send(response);
            List<JsonObject> held = heldEvents;
            heldEvents = null;
            sendEvents(held);
            if (signedIn && reply.status == 200) {
                // Items left unacked by an earlier connection go out again, as one batch.
                sendEvents(new ArrayList<>(device.queue.values()));
            }
        }
    }

    /** Sends queued entries ({kind, item}) as one pushed batch. */
    void sendEvents(Collection<JsonObject> entries) {
        if (entries.isEmpty()) {
            return;
        }
        if (heldEvents != null) {
            heldEvents.addAll(entries);
            return;
        }
        JsonObject events = new JsonObject();
        for (JsonObject entry : entries) {
            String kind = entry.get("kind").getAsString();
            if (!events.has(kind)) {
                events.add(kind, new JsonArray());
            }
            events.getAsJsonArray(kind).add(entry.get("item"));
        }
        JsonObject body = new JsonObject();
        body.add("incomingEvents", events);
        JsonObject push = new JsonObject();
        push.addProperty("method", "GET");
        push.addProperty("uri", "/messages");
        push.add("body", body);
        send(push);
    }

    private void send(JsonObject json) {
        try {
            send(json.toString());
        } catch (IOException e) {
            // The connection is gone; its close callback takes the device offline.
        }
    }

    private Reply accessToken(JsonObject request) throws Failure {
        JsonObject params = object(request, "params");
        JsonObject headers = object(request, "headers");
        String login = string(params, "userID");
        String deviceId = string(params, "deviceID");
        String password = string(headers, "authorization");
        String userKey = string(object(request, "body"), "userKey");
        Account account = state.findAccount(login);
        if (account == null || password == null || !password.equals(account.password)) {
            throw new Failure(403, "bad credentials");
        }
        if (deviceId == null || userKey == null) {
            throw new Failure(400, "deviceID and userKey are required");
        }
        PublicKey publicKey = parsePublicKey(userKey);
        Device found = null;
        for (Device known : account.devices) {
            if (known.deviceId.equals(deviceId) && known.userKey.equals(userKey)) {
                found = known;
            }
        }
        account.loginId = login;
        if (found == null) {
            found = new Device(account, deviceId, userKey);
            found.publicKey = publicKey;
            found.loginId = login;
            account.devices.add(found);
            state.devices.put(found.guid, found);
            // The other members of the account's chats learn of the new device.
            for (Chat chat : state.chatsOf(account)) {
                JsonObject enter = chatEvent("chat_enter", chat, ServerState.buddies(account));
                state.pushInfo(chat.members, enter);
            }
        }
        found.loginId = login;
        if (found.socket != null && found.socket != this) {
            found.socket.device = null;
        }
        found.socket = this;
        device = found;
        JsonObject body = new JsonObject();
        body.addProperty("GUID", found.guid);
        return new Reply(200, body);
    }

    private static PublicKey parsePublicKey(String pem) throws Failure {
        try {
            String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            throw new Failure(400, "bad userKey");
        }
    }

    private Reply handle(String call, JsonObject request, JsonElement body) throws Failure {
        Account account = device.account;
        JsonObject params = object(request, "params");
        JsonObject result = new JsonObject();
        switch (call) {
            case "PUT /online":
                device.online = true;
                state.presenceChanged(account);
                return ok(null);
            case "DELETE /online":
                goOffline(device);
                return ok(null);
            case "GET /user/info": {
                JsonObject info = new JsonObject();
                info.addProperty("displayName", account.displayName);
                info.add("avatar", account.avatar);
                result.add("userInfo", info);
                return ok(result);
            }
            case "PUT /user/info": {
                JsonObject profile = body.getAsJsonObject();
                if (profile.has("displayName")) {
                    account.displayName = profile.get("displayName").getAsString();
                }
                account.avatar = ServerState.mergeAvatar(account.avatar, profile.get("avatar"));
                return ok(null);
            }
            case "GET /contactlist": {
                JsonArray list = new JsonArray();
                for (String contactId : account.contacts.keySet()) {
                    list.add(contact(contactId, account.contacts.get(contactId)));
                }
                result.add("contactList", list);
                return ok(result);
            }
            case "PUT /contactlist/contacts":
                return addContacts(account, strings(body, "contactsToAdd"));
            case "DELETE /contactlist/contacts": {
                JsonArray deleted = new JsonArray();
                JsonArray errors = new JsonArray();
                for (String contactId : strings(body, "contactsToDelete")) {
                    (account.contacts.remove(contactId) != null ? deleted : errors).add(contactId);
                }
                result.add("contactsDeleted", deleted);
                result.add("contactsError", errors);
                return ok(result);
            }
            case "PUT /contactlist/customizations":
                return customizeContacts(account, body.getAsJsonObject().getAsJsonArray("contactListCustomizations"));
            case "GET /chats": {
                JsonArray list = new JsonArray();
                for (Chat chat : state.chatsOf(account)) {
                    list.add(ServerState.chatInfo(chat));
                }
                result.add("chats", list);
                return ok(result);
            }
            case "PUT /chats":
                return createChat(account, body.getAsJsonObject());
            case "DELETE /chats": {
                Chat chat = memberChat(string(body.getAsJsonObject(), "chatID"));
                if (chat.owner != account) {
                    throw new Failure(403, "only the owner deletes a chat");
                }
                state.pushInfo(chat.members, chatEvent("chat_leave", chat, ServerState.buddies(chat.members)));
                state.chats.remove(chat.id);
                return ok(null);
            }
            case "GET /chats/info":
                result.add("chatInfo", ServerState.chatInfo(memberChat(string(params, "chatID"))));
                return ok(result);
            case "PUT /chats/info":
                memberChat(string(params, "chatID")).name = string(body.getAsJsonObject(), "chatName");
                return ok(null);
            case "GET /chats/users":
                result.add("chatBuddies", ServerState.buddies(memberChat(string(params, "chatID")).members));
                return ok(result);
            case "PUT /chats/users":
                return addChatMembers(memberChat(string(params, "chatID")), strings(body, "users"));
            case "DELETE /chats/users":
                return removeChatMembers(memberChat(string(params, "chatID")), strings(body, "users"));
            case "GET /amazonCredentials": {
                JsonObject credentials = new JsonObject();
                credentials.addProperty("accessID", "LOCAL" + ServerState.newId().replace("-", "").substring(0, 16).toUpperCase());
                credentials.addProperty("secretID", ServerState.newId());
                credentials.addProperty("sessionToken", ServerState.newId());
                result.add("credentials", credentials);
                return ok(result);
            }
            case "GET /updates": {
                String branch = body != null && body.isJsonObject() ? string(body.getAsJsonObject(), "branch") : null;
                JsonObject version = state.updates.get(branch != null ? branch : "");
                if (version == null) {
                    version = new JsonObject();
                    version.addProperty("versionCode", 0);
                }
                return ok(version);
            }
            case "GET /companyinfo":
                return ok(state.companyInfo.deepCopy());
            case "PUT /keys":
                return uploadKeys(body.getAsJsonArray(), "true".equals(string(params, "resetKeys")));
            case "PUT /session":
                return createSession(string(body.getAsJsonObject(), "GUID"));
            case "PUT /typing": {
                Chat chat = memberChat(string(request, "chatID"));
                JsonObject typing = ServerState.info("typing");
                typing.addProperty("chatID", chat.id);
                typing.addProperty("GUID", device.guid);
                for (Account member : chat.members) {
                    for (Device other : member.devices) {
                        if (other != device) {
                            state.pushVolatile(other, typing);
                        }
                    }
                }
                return ok(null);
            }
            case "POST /devices": {
                JsonObject registration = body.getAsJsonObject();
                String token = string(registration, "token");
                if (token == null || token.isEmpty()) {
                    throw new Failure(400, "token is required");
                }
                device.pushToken = token;
                device.locale = string(registration, "locale");
                device.versionClient = registration.has("versionClient") ? registration.get("versionClient").getAsInt() : 0;
                device.versionProto = registration.has("versionProto") ? registration.get("versionProto").getAsInt() : 0;
                return ok(null);
            }
            case "DELETE /devices":
                device.pushToken = null;
                return ok(null);
            case "POST /messages":
                return outgoingEvents(body.getAsJsonObject().getAsJsonObject("outgoingEvents"));
            default:
                throw new Failure(404, "no such call: " + call);
        }
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private void goOffline(Device device) {
        if (device.online) {
            device.online = false;
            device.lastSeen = System.currentTimeMillis();
            state.presenceChanged(device.account);
        }
    }

    private static JsonObject contact(String contactId, Contact contact) {
        JsonObject json = new JsonObject();
        json.addProperty("contactID", contactId);
        json.addProperty("displayName", contact.displayName != null ? contact.displayName : contact.account.displayName);
        JsonObject avatar = contact.avatar != null ? contact.avatar : contact.account.avatar;
        if (avatar != null) {
            json.add("avatar", avatar);
        }
        json.addProperty("presence", contact.account.presence());
        return json;
    }

    private Reply addContacts(Account account, List<String> contactIds) {
        JsonArray added = new JsonArray();
        JsonArray notFound = new JsonArray();
        JsonArray errors = new JsonArray();
        for (String contactId : contactIds) {
            Account other = state.findAccount(contactId);
            if (other == null) {
                notFound.add(contactId);
            } else if (other == account) {
                errors.add(contactId);
            } else {
                Contact contact = account.contacts.get(contactId);
                if (contact == null) {
                    contact = new Contact(other);
                    account.contacts.put(contactId, contact);
                }
                added.add(contact(contactId, contact));
            }
        }
        JsonObject result = new JsonObject();
        result.add("contactsAdded", added);
        result.add("contactsNotFound", notFound);
        result.add("contactsError", errors);
        return ok(result);
    }

    private Reply customizeContacts(Account account, JsonArray customizations) {
        JsonArray updated = new JsonArray();
        JsonArray notFound = new JsonArray();
        for (JsonElement element : customizations) {
            JsonObject customization = element.getAsJsonObject();
            String contactId = string(customization, "contactID");
            Contact contact = account.contacts.get(contactId);
            if (contact == null) {
                notFound.add(contactId);
                continue;
            }
            if (customization.has("displayName")) {
                String name = customization.get("displayName").getAsString();
                contact.displayName = name.isEmpty() ? null : name;
            }
            contact.avatar = ServerState.mergeAvatar(contact.avatar, customization.get("avatar"));
            updated.add(contactId);
        }
        JsonObject result = new JsonObject();
        result.add("contactsUpdated", updated);
        result.add("contactsNotFound", notFound);
        result.add("contactsError", new JsonArray());
        return ok(result);
    }

    private Reply createChat(Account account, JsonObject request) throws Failure {
        Chat chat = new Chat();
        chat.name = string(request, "chatName");
        chat.owner = account;
        chat.userLimit = request.has("userLimit") ? request.get("userLimit").getAsInt() : 2;
        chat.members.add(account);
        for (Account member : resolve(strings(request, "users"))) {
            if (!chat.members.contains(member)) {
                chat.members.add(member);
            }
        }
        if (chat.members.size() > chat.userLimit) {
            throw new Failure(409, "more users than the chat allows");
        }
        // Two people have one direct chat: asking again, from either side, gives the same one.
        Chat existing = null;
        for (Chat other : state.chatsOf(account)) {
            if (chat.userLimit == 2 && other.userLimit == 2 && other.members.containsAll(chat.members)
                    && chat.members.containsAll(other.members)) {
                existing = other;
            }
        }
        JsonArray buddies = ServerState.buddies(chat.members);
        if (existing != null) {
            chat = existing;
        } else {
            state.chats.put(chat.id, chat);
            state.pushInfo(chat.members, chatEvent("chat_enter", chat, buddies));
        }
        JsonObject result = new JsonObject();
        result.addProperty("chatID", chat.id);
        result.addProperty("creationTime", chat.creationTime);
        result.add("addedUsers", buddies);
        return ok(result);
    }

    private Reply addChatMembers(Chat chat, List<String> userIds) throws Failure {
        List<Account> added = resolve(userIds);
        for (Account member : added) {
            if (chat.members.contains(member)) {
                throw new Failure(409, "already a member: " + member.userId());
            }
        }
        if (chat.members.size() + added.size() > chat.userLimit) {
            throw new Failure(409, "more users than the chat allows");
        }
        chat.members.addAll(added);
        JsonArray buddies = ServerState.buddies(added);
        state.pushInfo(chat.members, chatEvent("chat_enter", chat, buddies));
        JsonObject result = new JsonObject();
        result.add("addedUsers", buddies);
        return ok(result);
    }

    /** Removes members (a member removing itself leaves); the owner's role passes on, an empty chat goes. */
    private Reply removeChatMembers(Chat chat, List<String> userIds) throws Failure {
        List<Account> removed = new ArrayList<>();
        for (Account member : resolve(userIds)) {
            if (chat.members.contains(member)) {
                removed.add(member);
            }
        }
        if (chat.owner != device.account && !(removed.size() == 1 && removed.get(0) == device.account)) {
            throw new Failure(403, "only the owner removes other members");
        }
        List<Account> told = new ArrayList<>(chat.members);
        chat.members.removeAll(removed);
        state.pushInfo(told, chatEvent("chat_leave", chat, ServerState.buddies(removed)));
        if (chat.members.isEmpty()) {
            state.chats.remove(chat.id);
        } else if (!chat.members.contains(chat.owner)) {
            chat.owner = chat.members.get(0);
        }
        return ok(null);
    }

    private Reply uploadKeys(JsonArray keys, boolean reset) throws Failure {
        List<JsonObject> verified = new ArrayList<>();
        for (JsonElement element : keys) {
            JsonObject key = element.getAsJsonObject();
            if (!verify(string(key, "key"), string(key, "sign"))) {
                throw new Failure(400, "bad key signature");
            }
            verified.add(key);
        }
        if (reset) {
            device.keys.clear();
        }
        device.keys.addAll(verified);
        return ok(null);
    }

    private boolean verify(String key, String sign) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(device.publicKey);
            signature.update(key.getBytes(StandardCharsets.US_ASCII));
            return signature.verify(decodeHex(sign));
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] decodeHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Pairs one key of each device's pool and tells both sides. 404 only when the caller's own pool
     * is empty, as the app answers it by uploading keys and asking again; a peer without keys is
     * asked for some and the call fails with 409, an unknown peer with 410.
     */
    private Reply createSession(String peerGuid) throws Failure {
        Device peer = state.devices.get(peerGuid);
        if (peer == null) {
            throw new Failure(410, "no such device");
        }
        if (device.keys.isEmpty()) {
            throw new Failure(404, "no keys of yours");
        }
        if (peer.keys.isEmpty()) {
            state.push(peer, "info", ServerState.info("upload_keys"));
            throw new Failure(409, "the peer has no keys yet");
        }
        JsonObject mine = device.keys.poll();
        JsonObject theirs = peer.keys.poll();
        state.push(device, "info", sessionCreated(mine, theirs, peer.guid));
        state.push(peer, "info", sessionCreated(theirs, mine, device.guid));
        for (Device side : new Device[] {device, peer}) {
            if (side.keys.size() < ServerState.LOW_KEYS) {
                state.push(side, "info", ServerState.info("upload_keys"));
            }
        }
        return ok(null);
    }

    private static JsonObject sessionCreated(JsonObject mine, JsonObject theirs, String peerGuid) {
        JsonObject their = theirs.deepCopy();
        their.addProperty("GUID", peerGuid);
        JsonObject info = new JsonObject();
        info.add("my", mine.deepCopy());
        info.add("their", their);
        JsonObject item = ServerState.info("session_created");
        item.add("sessionInfo", info);
        return item;
    }

    /**
     * Relays new messages to their recipients' devices, and takes statuses: each acks a queued
     * item, and a delivered or read status of a relayed message goes on to its sender.
     */
    private Reply outgoingEvents(JsonObject events) throws Failure {
        JsonArray refs = new JsonArray();
        long now = System.currentTimeMillis();
        JsonArray messages = events.has("messages") ? events.getAsJsonArray("messages") : new JsonArray();
        for (JsonElement element : messages) {
            JsonObject outgoing = element.getAsJsonObject();
            Chat chat = memberChat(string(outgoing, "chatID"));
            String messageId = ServerState.newId();
            Message message = new Message(device);
            for (JsonElement part : outgoing.getAsJsonArray("messageBlock")) {
                Device recipient = state.devices.get(string(part.getAsJsonObject(), "recipient"));
                if (recipient == null || !chat.members.contains(recipient.account)) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("messageID", messageId);
                item.addProperty("chatID", chat.id);
                item.addProperty("sender", device.guid);
                item.addProperty("messageText", string(part.getAsJsonObject(), "messageText"));
                item.addProperty("serverTime", now);
                message.recipients.add(recipient.guid);
                state.push(recipient, "messages", item);
            }
            state.messages.put(messageId, message);
            JsonObject ref = new JsonObject();
            ref.addProperty("messageID", messageId);
            ref.addProperty("clientHash", string(outgoing, "clientHash"));
            refs.add(ref);
        }
        JsonArray statuses = events.has("statuses") ? events.getAsJsonArray("statuses") : new JsonArray();
        for (JsonElement element : statuses) {
            JsonObject status = element.getAsJsonObject();
            String messageId = string(status, "messageID");
            String type = string(status, "messageStatus");
            device.queue.remove(messageId);
            Message message = state.messages.get(messageId);
            if (message != null && message.recipients.contains(device.guid)
                    && ("delivered".equals(type) || "read".equals(type))
                    && !message.reported.contains(device.guid + type)) {
                message.reported.add(device.guid + type);
                JsonObject item = new JsonObject();
                item.addProperty("messageID", ServerState.newId());
                item.addProperty("type", type);
                item.addProperty("recipient", device.guid);
                item.addProperty("messageIDStatus", messageId);
                state.push(message.sender, "statuses", item);
            }
        }
        JsonObject result = new JsonObject();
        result.add("messages", refs);
        JsonObject body = new JsonObject();
        body.add("outgoingEventsResult", result);
        return ok(body);
    }

    private Chat memberChat(String chatId) throws Failure {
        Chat chat = chatId != null ? state.chats.get(chatId) : null;
        if (chat == null) {
            throw new Failure(404, "no such chat");
        }
        if (!chat.members.contains(device.account)) {
            throw new Failure(403, "not a member");
        }
        return chat;
    }

    private List<Account> resolve(List<String> userIds) throws Failure {
        List<Account> list = new ArrayList<>();
        for (String userId : userIds) {
            Account account = state.findAccount(userId);
            if (account == null) {
                throw new Failure(404, "no such user: " + userId);
            }
            if (!list.contains(account)) {
                list.add(account);
            }
        }
        return list;
    }

    private static JsonObject chatEvent(String subType, Chat chat, JsonArray buddies) {
        JsonObject item = ServerState.info(subType);
        item.addProperty("chatID", chat.id);
        item.add("messageGUIDList", buddies);
        return item;
    }

    static String string(JsonObject json, String name) {
        JsonElement value = json != null ? json.get(name) : null;
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    static JsonObject object(JsonObject json, String name) {
        JsonElement value = json != null ? json.get(name) : null;
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static List<String> strings(JsonElement json, String name) {
        List<String> list = new ArrayList<>();
        JsonElement value = json != null && json.isJsonObject() ? json.getAsJsonObject().get(name) : null;
        if (value != null && value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                list.add(element.getAsString());
            }
        }
        return list;
    }
}
