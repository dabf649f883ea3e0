package com.sellerio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the state of the app's servers: accounts with their tokens, contacts and devices,
 * chats with members, the per-device queues of pushed items, stored files and the published app
 * updates. Shared by the REST API, the chat backend and the storage of {@link StubServer}; every
 * access holds this object's lock.
 */
public class ServerState {

    /** LoginActivity appends this domain to a login name that has none. */
    static final String DOMAIN = "chat.example";

    /** A device whose key pool falls below this is asked to upload more keys. */
    static final int LOW_KEYS = 3;

    static class Account {
        final String id = newId();
        final String aliasId = newId();
        final String identityId = "local:" + newId();
        String email;
        String username;
        String displayName;
        String password;
        JsonObject avatar;
        /** The name the account last signed in to the backend with; its userID there. */
        String loginId;
        final Map<String, Contact> contacts = new LinkedHashMap<>();
        final List<Device> devices = new ArrayList<>();

        String userId() {
            return loginId != null ? loginId : username + "@" + DOMAIN;
        }

        /** 0 = online, > 0 = last seen (ms), < 0 = never seen. */
        long presence() {
            long lastSeen = -1;
            for (Device device : devices) {
                if (device.online) {
                    return 0;
                }
                lastSeen = Math.max(lastSeen, device.lastSeen);
            }
            return lastSeen;
        }
    }

    /** One entry of a contact list: the account and the owner's own name and avatar for it. */
    static class Contact {
        final Account account;
        String displayName;
        JsonObject avatar;

        Contact(Account account) {
            this.account = account;
        }
    }

    static class Device {
        final String guid = newId();
        final Account account;
        final String deviceId;
        final String userKey;
        String loginId;
        java.security.PublicKey publicKey;
        String pushToken;
        String locale;
        int versionClient;
        int versionProto;
        boolean online;
        long lastSeen = -1;
        BackendSocket socket;
        final Deque<JsonObject> keys = new ArrayDeque<>();
        /** Pushed items not acked yet, by id; each holds "kind" (messages, statuses or info) and "item". */
        final Map<String, JsonObject> queue = new LinkedHashMap<>();

        Device(Account account, String deviceId, String userKey) {
            this.account = account;
            this.deviceId = deviceId;
            this.userKey = userKey;
        }
    }

    static class Chat {
        final String id = newId();
        final long creationTime = System.currentTimeMillis();
        String name;
        Account owner;
        int userLimit;
        final List<Account> members = new ArrayList<>();
    }

    /** A relayed chat message: who sent it and which statuses were already reported to the sender. */
    static class Message {
        final Device sender;
        final List<String> recipients = new ArrayList<>();
        final List<String> reported = new ArrayList<>();

        Message(Device sender) {
            this.sender = sender;
        }
    }

    static class StoredObject {
        final byte[] data;
        final String contentType;

        StoredObject(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> accessTokens = new HashMap<>();
    final Map<String, Account> refreshTokens = new HashMap<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, Chat> chats = new LinkedHashMap<>();
    final Map<String, Message> messages = new HashMap<>();
    final Map<String, StoredObject> objects = new HashMap<>();
    final Map<String, JsonObject> updates = new HashMap<>();
    final JsonObject companyInfo = new JsonObject();

    public ServerState() {
        companyInfo.addProperty("cmpName", "SelleRio");
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    /** Finds an account by e-mail, user name or user name at {@link #DOMAIN}, ignoring case. */
    synchronized Account findAccount(String login) {
        if (login == null) {
            return null;
        }
        String name = login.trim().toLowerCase();
        for (Account account : accounts.values()) {
            if (name.equals(account.email) || name.equals(account.username)
                    || name.equals(account.username + "@" + DOMAIN)) {
                return account;
            }
        }
        return null;
    }

    synchronized boolean isUsernameTaken(String username) {
        for (Account account : accounts.values()) {
            if (account.username.equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    /** The account's member entries in a chat, one per device: {userID, GUID, displayName}. */
    static JsonArray buddies(Account account) {
        JsonArray list = new JsonArray();
        for (Device device : account.devices) {
            list.add(buddy(account, device.loginId, device.guid));
        }
        if (account.devices.isEmpty()) {
            list.add(buddy(account, account.userId(), ""));
        }
        return list;
    }

    private static JsonObject buddy(Account account, String userId, String guid) {
        JsonObject buddy = new JsonObject();
        buddy.addProperty("userID", userId);
        buddy.addProperty("GUID", guid);
        buddy.addProperty("displayName", account.displayName);
        return buddy;
    }

    static JsonArray buddies(List<Account> accounts) {
        JsonArray list = new JsonArray();
        for (Account account : accounts) {
            list.addAll(buddies(account));
        }
        return list;
    }

    static JsonObject chatInfo(Chat chat) {
        JsonObject info = new JsonObject();
        info.addProperty("chatID", chat.id);
        info.addProperty("chatName", chat.name);
        info.addProperty("ownerID", chat.owner.userId());
        info.addProperty("creationTime", chat.creationTime);
        info.addProperty("userLimit", chat.userLimit);
        info.add("userList", buddies(chat.members));
        return info;
    }

    List<Chat> chatsOf(Account account) {
        List<Chat> list = new ArrayList<>();
        for (Chat chat : chats.values()) {
            if (chat.members.contains(account)) {
                list.add(chat);
            }
        }
        return list;
    }

    /**
     * Queues an item for a device and sends it at once when the device is connected. The item
     * stays queued until the device acks it, and is sent again after its next sign-in.
     */
    void push(Device device, String kind, JsonObject item) {
        JsonObject entry = new JsonObject();
        entry.addProperty("kind", kind);
        entry.add("item", item);
        device.queue.put(item.get("messageID").getAsString(), entry);
        if (device.socket != null) {
            device.socket.sendEvents(java.util.Collections.singletonList(entry));
        }
    }

    /** Sends an info item that is worth nothing later (typing) to a connected device only. */
    void pushVolatile(Device device, JsonObject item) {
        if (device.socket != null) {
            JsonObject entry = new JsonObject();
            entry.addProperty("kind", "info");
            entry.add("item", item);
            device.socket.sendEvents(java.util.Collections.singletonList(entry));
        }
    }

    static JsonObject info(String subType) {
        JsonObject item = new JsonObject();
        item.addProperty("messageID", newId());
        item.addProperty("subType", subType);
        return item;
    }

    void pushInfo(Account account, JsonObject item) {
        for (Device device : account.devices) {
            push(device, "info", copyWithNewId(item));
        }
    }

    void pushInfo(List<Account> accounts, JsonObject item) {
        for (Account account : accounts) {
            pushInfo(account, item);
        }
    }

    private static JsonObject copyWithNewId(JsonObject item) {
        JsonObject copy = item.deepCopy();
        copy.addProperty("messageID", newId());
        return copy;
    }

    /** Tells everyone who has the account among their contacts that its presence changed. */
    void presenceChanged(Account account) {
        boolean online = account.presence() == 0;
        for (Account watcher : accounts.values()) {
            for (Map.Entry<String, Contact> entry : watcher.contacts.entrySet()) {
                if (entry.getValue().account == account) {
                    JsonObject item = info("status_set");
                    item.addProperty("userID", entry.getKey());
                    item.addProperty("status", online ? "online" : "offline");
                    pushInfo(watcher, item);
                }
            }
        }
    }

    /** Sets each given avatar field; an empty string clears it. Returns null when none is left. */
    static JsonObject mergeAvatar(JsonObject current, JsonElement update) {
        if (update == null || !update.isJsonObject()) {
            return current;
        }
        JsonObject avatar = current != null ? current.deepCopy() : new JsonObject();
        for (Map.Entry<String, JsonElement> field : update.getAsJsonObject().entrySet()) {
            if (field.getValue().isJsonNull() || field.getValue().getAsString().isEmpty()) {
                avatar.remove(field.getKey());
            } else {
                avatar.add(field.getKey(), field.getValue());
            }
        }
        return avatar.size() > 0 ? avatar : null;
    }

    // Calls for the operators of the service: these are what an admin console would do.

    /** Publishes an app update on a branch (null = the default branch). */
    public synchronized void publishUpdate(String branch, int versionCode, String versionName, String downloadUrl, String description) {
        JsonObject version = new JsonObject();
        version.addProperty("versionCode", versionCode);
        version.addProperty("versionName", versionName);
        version.addProperty("downloadUrl", downloadUrl);
        version.addProperty("description", description);
        updates.put(branch != null ? branch : "", version);
    }

    public synchronized void setCompanyInfo(String name, String primaryColor, String secondaryColor) {
        companyInfo.addProperty("cmpName", name);
        companyInfo.addProperty("primaryColor", primaryColor);
        companyInfo.addProperty("secondaryColor", secondaryColor);
    }

    /** Locks the app on every device of the account. */
    public synchronized void lockDevices(String login) {
        pushInfo(requireAccount(login), info("lock_device"));
    }

    /** Makes every device of the account clear its session. */
    public synchronized void eraseDevices(String login) {
        pushInfo(requireAccount(login), info("erase_device"));
    }

    /** The push tokens the account's devices have registered. */
    public synchronized List<String> getPushTokens(String login) {
        List<String> tokens = new ArrayList<>();
        for (Device device : requireAccount(login).devices) {
            if (device.pushToken != null) {
                tokens.add(device.pushToken);
            }
        }
        return tokens;
    }

    private Account requireAccount(String login) {
        Account account = findAccount(login);
        if (account == null) {
            throw new IllegalArgumentException("no account " + login);
        }
        return account;
    }
}
