/*
 * Links a backend API client to the local chat, group, user and member stores, and applies pushed
 * backend updates to them. Pushed updates reach backendListener: info updates are dispatched by
 * type, incoming messages are matched to stored members, decoded with PacketCodec and posted as
 * one batch, and status updates go to the receipt updater. Full syncs (syncChats) and single-chat
 * fetches (getChat) both hold chatLock, so they never interleave. pendingChatIds lets a chat
 * created here skip its first enter update. Some calls are wrapped in bolts Tasks on CoreManager's
 * executor, while the plain delegations run on the caller's thread.
 */
package com.sellerio.lib.core;

import android.net.Uri;
import android.text.TextUtils;

import com.sellerio.lib.packet.Packet;
import com.sellerio.lib.packet.codec.PacketCodec;
import com.sellerio.lib.model.AccountHolderPrimary;
import com.sellerio.lib.model.AccountStatusRequest;
import com.sellerio.lib.model.AudioDataRequest;
import com.sellerio.lib.model.BinaryPayload;
import com.sellerio.lib.model.ConversationCollectionHolder;
import com.sellerio.lib.model.DocumentDataRequest;
import com.sellerio.lib.model.EmptyRecordC;
import com.sellerio.lib.model.EmptyRecordF;
import com.sellerio.lib.model.EmptyRecordI;
import com.sellerio.lib.model.ConnectionChangedEvent;
import com.sellerio.lib.model.EmptyRecordS;
import com.sellerio.lib.model.EmptyRecordT;
import com.sellerio.lib.model.ImageDataRequest;
import com.sellerio.lib.model.MemberListSnapshot;
import com.sellerio.lib.model.NamedDataHolder;
import com.sellerio.lib.model.TypingEvent;
import com.sellerio.lib.model.VideoDataRequest;
import com.sellerio.lib.task.RunActionTask;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.Predicate;
import com.sellerio.lib.util.Tasks;
import com.sellerio.lib.util.ValueHolder;
import com.sellerio.sdk.backend.ContactCustomizations;
import com.sellerio.sdk.backend.ContactData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * Connects the backend api to the local stores. It applies pushed updates, syncs chats, groups and
 * members, and runs backend calls on CoreManager's executor. Pushed updates arrive only through
 * the listener set in the constructor.
 */
public class ChatManager {

    /**
     * Held by syncChats and getChat, so a full sync and a single-chat fetch never read and write
     * the chat stores at the same time.
     */
    private final Object chatLock = new Object();
    /**
     * Ids of chats created remotely by this class. handleChatEnter removes an id on the first
     * enter update for that chat and ignores that update. The set is concurrent because creation
     * calls write it and the update listener reads it.
     */
    private final Set<String> pendingChatIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Runner that executes ChatRefresher. Null means none is held, and only in that state does
     * startSync create one.
     */
    private com.sellerio.lib.task.JobRunner syncTask;
    /**
     * Changed only in updateSessionState, which posts ConnectionChangedEvent only when the value flips.
     */
    private boolean sessionActive = false;

    /**
     * Registered on the event bus passed to the constructor. Each handler reacts to the record
     * type named by its parameter.
     */
    private final Object eventSubscriber = new Object() {
        @com.sellerio.eventbus.Subscribe
        public void onEvent(EmptyRecordS e) {
            // Activation needs a logged-in api, so an EmptyRecordS that arrives before login does
            // nothing.
            if (backendApi.isLoggedIn()) {
                backendApi.activate();
            }
        }

        @com.sellerio.eventbus.Subscribe
        public void onEvent(EmptyRecordT e) {
            // updateSessionState runs right after deactivation, so sessionActive and the change
            // event follow whatever getSession reports afterwards.
            if (backendApi.isActive()) {
                backendApi.deactivate();
                updateSessionState();
            }
        }

        @com.sellerio.eventbus.Subscribe
        public void onEvent(EmptyRecordI e) {
            // drop the task if it isn't started
            if (syncTask != null && !syncTask.isStarted()) {
                // Clearing the field lets the next startSync build a fresh runner. A runner that
                // has already started is kept as is.
                syncTask = null;
            }
        }

        @com.sellerio.eventbus.Subscribe
        public void onEvent(EmptyRecordF e) {
            // Unlike the EmptyRecordI handler, this stops a runner even if it has started, and
            // then clears the field.
            if (syncTask != null) {
                syncTask.stop();
                syncTask = null;
            }
        }
    };

    /**
     * Receives device, authorization, session and update callbacks from backendApi. Update batches
     * are split by kind, and each non-empty kind is handled in a fixed order.
     */
    private final com.sellerio.sdk.backend.BackendApi.Listener backendListener = new com.sellerio.sdk.backend.BackendApi.Listener() {
        @Override
        public void onDeviceLocked() {
            lockDevice();
        }

        @Override
        public void onAuthorizationFailed() {
            // Logs out through the CoreManager singleton rather than through the core field held
            // by this instance.
            com.sellerio.lib.core.CoreManager.getInstance().logout();
        }

        @Override
        public void onSessionStateChanged() {
            updateSessionState();
        }

        @Override
        public void onUpdates(
                Collection<com.sellerio.sdk.backend.updates.IncomingMessageUpdate> messageUpdates,
                Collection<com.sellerio.sdk.backend.updates.MessageStatusUpdate> messageStatusUpdates,
                Collection<com.sellerio.sdk.backend.updates.InfoMessageUpdate> infoMessageUpdates) {
            // Info updates are handled before messages. Enter and leave changes in the same batch
            // are therefore applied before the incoming messages are matched to stored members.
            if (!infoMessageUpdates.isEmpty()) {
                handleInfoMessages(infoMessageUpdates);
            }
            if (!messageUpdates.isEmpty()) {
                handleIncomingMessages(messageUpdates);
            }
            if (!messageStatusUpdates.isEmpty()) {
                handleMessageStatuses(messageStatusUpdates);
            }
        }

        private void handleInfoMessages(Collection<com.sellerio.sdk.backend.updates.InfoMessageUpdate> updates) {
            // Dispatches each update by its runtime type. An update of any type not tested here is
            // ignored without error.
            for (com.sellerio.sdk.backend.updates.InfoMessageUpdate update : updates) {
                if (update instanceof com.sellerio.sdk.backend.updates.ChatEnterUpdate) {
                    handleChatEnter((com.sellerio.sdk.backend.updates.ChatEnterUpdate) update);
                } else if (update instanceof com.sellerio.sdk.backend.updates.ChatLeaveUpdate) {
                    handleChatLeave((com.sellerio.sdk.backend.updates.ChatLeaveUpdate) update);
                } else if (update instanceof com.sellerio.sdk.backend.updates.OnlineStatusUpdate) {
                    handleOnlineStatus((com.sellerio.sdk.backend.updates.OnlineStatusUpdate) update);
                } else if (update instanceof com.sellerio.sdk.backend.updates.UploadKeysUpdate) {
                    // Only sets the keys-requested flag in the session settings. No keys are
                    // uploaded in this handler.
                    core.requireSession().getSettings().setKeysRequested(true);
                } else if (update instanceof com.sellerio.sdk.backend.updates.SessionCreatedUpdate) {
                    com.sellerio.sdk.backend.updates.SessionCreatedUpdate sessionUpdate =
                            (com.sellerio.sdk.backend.updates.SessionCreatedUpdate) update;
                    // Posted on CoreManager's bus, not through MainThread like the other events
                    // here.
                    core.getEventBus().post(new BinaryPayload(
                        sessionUpdate.getDeviceGuid(),
                        sessionUpdate.getMyKey(),
                        sessionUpdate.getTheirKey()));
                } else if (update instanceof com.sellerio.sdk.backend.updates.TypingUpdate) {
                    com.sellerio.sdk.backend.updates.TypingUpdate typingUpdate =
                            (com.sellerio.sdk.backend.updates.TypingUpdate) update;
                    // The typing update carries a device guid. It is resolved through the stored
                    // member of that chat to a local chat id and user id. Typing from a device
                    // with no stored member in the chat is dropped.
                    String chatId = typingUpdate.getChatId();
                    String guid = typingUpdate.getDeviceGuid();
                    com.sellerio.lib.data.model.ChatMember chatMember =
                            core.getChatMemberDao().findByGuidAndKey(guid, chatId);
                    if (chatMember != null) {
                        MainThread.postEvent(new TypingEvent(chatMember.chatId, chatMember.userId));
                    }
                } else if (update instanceof com.sellerio.sdk.backend.updates.LockDeviceUpdate) {
                    // Takes the same path as the onDeviceLocked callback.
                    lockDevice();
                } else if (update instanceof com.sellerio.sdk.backend.updates.EraseDeviceUpdate) {
                    core.clearSession();
                }
            }
        }

        // Marks the account store as locked before posting EmptyRecordC on the main thread.
        private void lockDevice() {
            core.getAccountStore().setLocked(true);
            MainThread.postEvent(new EmptyRecordC());
        }

        // Handles a member joining a chat. The first enter update for a chat created here is
        // consumed through pendingChatIds and ignored. Any other update fetches and stores the
        // chat through getChat. A request event is posted only for a group chat in which self is
        // the affected member. Exceptions are printed and swallowed, so the rest of the batch
        // still runs.
        private void handleChatEnter(com.sellerio.sdk.backend.updates.ChatMembersUpdate update) {
            try {
                String chatId = update.getChatId();
                // remove returns true only when the id was present. Each created chat therefore
                // skips exactly one enter update.
                if (pendingChatIds.remove(chatId)) {
                    return;
                }

                // The chat is fetched before the self check. Every enter update that is not
                // skipped refreshes the chat and its members in the stores, even when self is not
                // affected.
                ChatSession chatSession = getChat(chatId);
                if (chatSession == null || !update.isSelfAffected()) {
                    return;
                }

                com.sellerio.lib.data.model.Chat chat = chatSession.getRecord();
                if (chat.groupId != null) {
                    String ownerId = chatSession.getChatData().getOwnerId();
                    CoreManager repo = com.sellerio.lib.core.CoreManager.getInstance();
                    String selfName = repo.requireSession().getJid();
                    // Ownership is decided by comparing the backend owner id with the session jid.
                    // The owner gets ImageDataRequest and other members get AudioDataRequest.
                    if (ownerId.equals(selfName)) {
                        MainThread.postEvent(new ImageDataRequest(chat));
                    } else {
                        MainThread.postEvent(new AudioDataRequest(chat));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Handles a member leaving. If self left, the stored group is flagged with
        // applyGroupFlag(group, true), and then VideoDataRequest is posted for an owned group or
        // DocumentDataRequest otherwise. A missing group or chat ends the handling early. If
        // someone else left, the chat is refetched so its stored members are resynced. Errors are
        // printed and swallowed.
        private void handleChatLeave(com.sellerio.sdk.backend.updates.ChatMembersUpdate update) {
            try {
                String chatId = update.getChatId();
                if (update.isSelfAffected()) {
                    com.sellerio.lib.data.model.Group group =
                            core.getGroupLoader().findByChatKey(chatId);
                    if (group == null) {
                        return;
                    }

                    // The flag is applied before the chat lookup. It is set even when no local
                    // chat record exists for the key.
                    core.getOtrStatusManager().applyGroupFlag(group, true);

                    com.sellerio.lib.data.model.Chat chat = core.getChatDao().findByKey(chatId);
                    if (chat == null) {
                        return;
                    }

                    if (group.isOwner()) {
                        MainThread.postEvent(new VideoDataRequest(chat));
                    } else {
                        MainThread.postEvent(new DocumentDataRequest(chat));
                    }
                } else {
                    getChat(chatId);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Turns a presence change for a known user into a ChatFlag posted on the main thread.
        // Updates for users not in the store are ignored.
        private void handleOnlineStatus(com.sellerio.sdk.backend.updates.OnlineStatusUpdate update) {
            String accountId = update.getUserId();
            com.sellerio.lib.data.model.User user =
                    core.getUserDao().findByJid(accountId);
            if (user != null) {
                boolean online = update.isOnline();
                // An online user gets a null last-seen value. An offline user gets the local
                // wall-clock time in milliseconds at the moment the update is handled, not a time
                // from the backend.
                Long lastSeen = online ? null : System.currentTimeMillis();
                com.sellerio.lib.data.model.ChatFlag status = new com.sellerio.lib.data.model.ChatFlag(online, lastSeen);
                MainThread.postEvent(new NamedDataHolder(user.jid, status));
            }
        }

        // Decodes each incoming message into a Packet and posts them together as one
        // ConversationCollectionHolder on CoreManager's bus. A message is skipped, with its stack
        // trace printed, if its sender cannot be matched or if it fails to parse or deserialize.
        // Nothing is posted when no message survives. Example: three updates, one from an unknown
        // sender, yield a holder with two packets.
        private void handleIncomingMessages(Collection<com.sellerio.sdk.backend.updates.IncomingMessageUpdate> updates) {
            List<Packet> packets = new ArrayList<>(updates.size());
            for (com.sellerio.sdk.backend.updates.IncomingMessageUpdate update : updates) {
                try {
                    com.sellerio.lib.packet.codec.ConversationPacket conversationPacket = parseIncomingMessage(update);
                    if (conversationPacket == null) {
                        continue;
                    }

                    Packet packet = PacketCodec.deserialize(conversationPacket);
                    packets.add(packet);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!packets.isEmpty()) {
                core.getEventBus().post(new ConversationCollectionHolder(packets));
            }
        }

        // Looks up the sender by device guid within the chat. On a miss, the chat is fetched once
        // with getChat, which stores its members, and the lookup is retried. A second miss returns
        // null, so the caller skips the message. Failures from getChat propagate to the caller's
        // catch.
        private com.sellerio.lib.packet.codec.ConversationPacket parseIncomingMessage(com.sellerio.sdk.backend.updates.IncomingMessageUpdate update)
                throws Exception {
            String chatId = update.getChatId();
            String senderId = update.getSenderId();

            com.sellerio.lib.data.model.ChatMemberDao memberDao = core.getChatMemberDao();
            com.sellerio.lib.data.model.ChatMember member =
                    memberDao.findByGuidAndKey(senderId, chatId);
            if (member == null) {
                // the chat may be unknown yet, fetch it and look again
                getChat(chatId);

                member = memberDao.findByGuidAndKey(senderId, chatId);
                if (member == null) {
                    return null;
                }
            }

            com.sellerio.lib.data.model.UserDao userDao = core.getUserDao();
            com.sellerio.lib.data.model.User user = userDao.getById(member.userId);
            String packetId = update.getMessageId();
            String content = update.getContent();
            DateTime sentTime = update.getSentTime();

            return new com.sellerio.lib.packet.codec.ConversationPacket(
                    packetId, content, user, member, sentTime);
        }

        private void handleMessageStatuses(Collection<com.sellerio.sdk.backend.updates.MessageStatusUpdate> updates) {
            // Status updates are handed over in bulk, with no lookup or filtering here.
            core.getReceiptUpdater().applyStatusUpdates(updates);
        }
    };

    private final com.sellerio.sdk.backend.BackendApi backendApi;
    private final CoreManager core;

    /**
     * Both the listener and the bus subscriber are attached here, so pushed updates and bus events
     * can reach the instance as soon as it is built. core and backendApi must be non-null.
     * eventBus is used only to register and is not stored.
     */
    public ChatManager(CoreManager core, com.sellerio.sdk.backend.BackendApi backendApi, com.sellerio.eventbus.EventBus eventBus) {
        this.core = Preconditions.checkNotNull(core);
        this.backendApi = Preconditions.checkNotNull(backendApi);

        // listen for updates
        this.backendApi.setListener(backendListener);

        eventBus.register(eventSubscriber);
    }

    public void login(String login, String password) {
        // Delegates directly to the api. sessionActive is not touched here; it changes only in
        // updateSessionState.
        backendApi.login(login, password);
    }

    public void logout() {
        backendApi.logout();
    }

    public boolean isLoggedIn() {
        return backendApi.isLoggedIn();
    }

    public boolean isSessionActive() {
        // Returns the cached flag without querying backendApi, so it reflects the last
        // updateSessionState call.
        return sessionActive;
    }

    /**
     * Synchronized so that two concurrent callers cannot both see the old value and post the
     * change twice. Example: getSession goes from null to non-null, the field flips from false to
     * true and one event is posted; a second call with the same result posts nothing.
     */
    private synchronized void updateSessionState() {
        boolean sessionActive = backendApi.getSession() != null;
        if (this.sessionActive != sessionActive) {
            this.sessionActive = sessionActive;
            MainThread.postEvent(new ConnectionChangedEvent());
        }
    }

    public com.sellerio.sdk.backend.UserInfo getUserInfo() throws com.sellerio.sdk.backend.exception.RequestException {
        // These backend calls run on the caller's thread and pass any RequestException through
        // unchanged.
        return backendApi.getUserInfo();
    }

    public com.sellerio.sdk.backend.CompanyInfo getCompanyInfo() throws com.sellerio.sdk.backend.exception.RequestException {
        return backendApi.getCompanyInfo();
    }

    public void setUserInfo(com.sellerio.sdk.backend.UserInfoOut userInfoOut) throws com.sellerio.sdk.backend.exception.RequestException {
        backendApi.setUserInfo(userInfoOut);
    }

    public com.sellerio.sdk.backend.AppUpdate checkForUpdates(String currentVersion) throws com.sellerio.sdk.backend.exception.RequestException {
        return backendApi.checkForUpdates(currentVersion);
    }

    public Collection<ContactData> getContactList() throws com.sellerio.sdk.backend.exception.RequestException {
        return backendApi.getContactList();
    }

    public com.sellerio.sdk.backend.CustomizeContactsResult customizeContacts(Collection<ContactCustomizations> contactCustomizations) throws com.sellerio.sdk.backend.exception.RequestException {
        return backendApi.customizeContacts(contactCustomizations);
    }

    public com.sellerio.sdk.backend.DeleteContactsResult deleteContacts(Collection<String> accounts) throws com.sellerio.sdk.backend.exception.RequestException {
        return backendApi.deleteContacts(accounts);
    }

    public com.sellerio.sdk.backend.AddContactsResult addContacts(Collection<String> accounts) throws com.sellerio.sdk.backend.exception.RequestException {
        return backendApi.addContacts(accounts);
    }

    public void uploadKeys(Collection<byte[]> keys, boolean replaceAll) throws com.sellerio.sdk.backend.exception.RequestException {
        // replaceAll is passed to the backend unchanged. This class does not store or check the
        // keys.
        backendApi.uploadKeys(keys, replaceAll);
    }

    public void requestSession(String keyId) throws com.sellerio.sdk.backend.exception.RequestException {
        backendApi.requestSession(keyId);
    }

    public void sendTyping(String chatId) throws com.sellerio.sdk.backend.exception.RequestException {
        backendApi.sendTyping(chatId);
    }

    public void registerDevice(String regId, String pushId, int device, int flags)
            throws com.sellerio.sdk.backend.exception.RequestException {
        // The device identifiers and flags go to the backend unchanged.
        backendApi.registerDevice(regId, pushId, device, flags);
    }

    public void deleteDevice() throws com.sellerio.sdk.backend.exception.RequestException {
        backendApi.deleteDevice();
    }

    /**
     * The backend call runs on CoreManager's executor, and the result completes with null.
     */
    public bolts.Task<Void> setOnline(final boolean online) {
        // The boolean is captured when the task is created, so later calls queue their own values
        // in the order the executor runs them.
        return Tasks.runCallable(core.getExecutor(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                backendApi.setOnline(online);
                return null;
            }
        });
    }

    /**
     * Runs resolveChat on CoreManager's executor, since it may sync and create chats over the
     * network.
     */
    public bolts.Task<com.sellerio.lib.data.model.Chat> getOrCreateChat(final com.sellerio.lib.data.model.Chat chat, final com.sellerio.lib.data.model.User account) {
        return Tasks.runCallable(core.getExecutor(), new Callable<com.sellerio.lib.data.model.Chat>() {
            @Override
            public com.sellerio.lib.data.model.Chat call() throws Exception {
                return resolveChat(chat, account);
            }
        });
    }

    /**
     * Makes sure a direct chat has a backend key. A chat that already has one is returned
     * unchanged, with no network call. Otherwise a full sync runs and the chat is reloaded by
     * local id. If the chat still has no key, a direct chat is created remotely for its user, who
     * is loaded from the store when account is null. syncAllChats asserts it is off the main
     * thread, which the sync path here requires.
     */
    public com.sellerio.lib.data.model.Chat resolveChat(com.sellerio.lib.data.model.Chat chat, com.sellerio.lib.data.model.User account)
            throws com.sellerio.sdk.backend.exception.RequestException, UserNotFoundException {
        // Only direct chats are accepted, and an account passed in must carry the chat's user id.
        Preconditions.checkState(chat.userId != null);
        Preconditions.checkState(account == null || account.id == chat.userId);
        if (chat.key == null) {
            syncChats();

            // Reloaded by local id so that a key written by the sync is seen. Without the reload,
            // the check below would see the passed object's stale null key.
            chat = core.getChatDao().getById(chat.id);
            if (chat.key == null) {
                if (account == null) {
                    Long userId = Preconditions.checkNotNull(chat.userId);
                    com.sellerio.lib.data.model.UserDao userDao = core.getUserDao();
                    account = userDao.getById(userId);
                }
                chat = createDirectChat(account);
            }
        }
        return chat;
    }

    /**
     * Creates the chat remotely and reports the outcome on the main thread. Success posts
     * AccountHolderPrimary. A UserNotFoundException posts AccountStatusRequest with
     * USER_DOES_NOT_EXISTS, and a RequestException posts it with OTHER. The exception is rethrown
     * after posting, so callers still see the failure.
     */
    private com.sellerio.lib.data.model.Chat createDirectChat(final com.sellerio.lib.data.model.User account)
            throws com.sellerio.sdk.backend.exception.RequestException, UserNotFoundException {
        try {
            com.sellerio.lib.data.model.Chat chat = createDirectChatRemote(account);

            MainThread.postEvent(new AccountHolderPrimary(account));

            return chat;

        } catch (com.sellerio.sdk.backend.exception.RequestException | UserNotFoundException e) {
            AccountStatusRequest.AccountStatus status;
            if (e instanceof UserNotFoundException) {
                status = AccountStatusRequest.AccountStatus.USER_DOES_NOT_EXISTS;
            } else {
                status = AccountStatusRequest.AccountStatus.OTHER;
            }
            MainThread.postEvent(new AccountStatusRequest(account, status));

            throw e;
        }
    }

    /**
     * Creates a direct chat whose name and sole requested member are both the user's jid. The id
     * is added to pendingChatIds before anything is stored, so the first enter update for this
     * chat is ignored. Members come from the create response, so no second member request is made.
     * The null cache makes resolveDirectChat look the chat up by user id.
     */
    private com.sellerio.lib.data.model.Chat createDirectChatRemote(com.sellerio.lib.data.model.User account)
            throws com.sellerio.sdk.backend.exception.RequestException, UserNotFoundException {
        String name = account.jid;
        Collection<String> members = Collections.singleton(name);
        // A user limit of 2 is what syncAllChats and fetchChat classify as direct, since only
        // limits above 2 count as groups.
        com.sellerio.sdk.backend.ChatDataWithMembers chatData =
                backendApi.createChat(name, members, 2);

        String chatId = chatData.getId();
        pendingChatIds.add(chatId);

        com.sellerio.lib.data.model.Chat chat = resolveDirectChat(account.id, chatData, null);

        syncChatMembers(chat, chatData, null, chatData.getMembers());

        return chat;
    }

    /**
     * Runs the remote creation on CoreManager's executor.
     */
    public bolts.Task<com.sellerio.lib.data.model.Group> createGroupChat(final String name, final List<String> members) {
        return Tasks.runCallableOnMain(core.getExecutor(), new Callable<com.sellerio.lib.data.model.Group>() {
            @Override
            public com.sellerio.lib.data.model.Group call() throws Exception {
                return createGroupChatRemote(name, members);
            }
        });
    }

    /**
     * Creates a group chat with user limit 25, which the sync paths treat as a group because it
     * exceeds 2. The id is marked pending first. The holder with a null value makes upsertGroup
     * insert a new row without a store lookup. The chat is then resolved by backend key and its
     * members stored from the response. Finally ImageDataRequest is posted, the same event
     * handleChatEnter posts for an owner.
     */
    private com.sellerio.lib.data.model.Group createGroupChatRemote(String name, List<String> accountNames)
            throws Exception {
        com.sellerio.sdk.backend.ChatDataWithMembers chatData =
                backendApi.createChat(name, accountNames, 25);

        String chatId = chatData.getId();
        pendingChatIds.add(chatId);

        com.sellerio.lib.data.model.Group group = upsertGroup(chatData, new ValueHolder<>(null));
        com.sellerio.lib.data.model.Chat chat = resolveChatById(group.id, chatData, null);

        syncChatMembers(chat, chatData, null, chatData.getMembers());

        MainThread.postEvent(new ImageDataRequest(chat));

        return group;
    }

    /**
     * The self check runs on the calling thread before any task exists, so it throws
     * IllegalArgumentException instead of returning a failed task. The chat is looked up with
     * findById, so groupId is the chat's local id, and buildChatMembers writes it into each
     * member's chatId. Only members the backend reports as added are stored; an empty result
     * changes nothing locally.
     */
    public bolts.Task<Void> addChatMembers(final long groupId, final Collection<String> userIds) {
        String selfUserId = core.requireSession().getJid();
        for (String userId : userIds) {
            if (selfUserId.equals(userId)) {
                throw new IllegalArgumentException("this method cannot be used to add self to the chat");
            }
        }

        return Tasks.runCallableOnMain(core.getExecutor(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The chat must be resolved before this method is called
                com.sellerio.lib.data.model.Chat chat =
                        Preconditions.checkNotNull(core.getChatDao().findById(groupId));
                String chatId = Preconditions.checkNotNull(chat.key);

                Collection<com.sellerio.sdk.backend.ChatMemberData> addedMembers;
                try {
                    addedMembers = backendApi.addChatMembers(chatId, userIds);
                } catch (Exception e) {
                    // A CONFLICT status becomes ChatConflictException, and any other exception is
                    // rethrown unchanged.
                    Exception conflictEx = convertConflictException(e);
                    throw conflictEx;
                }

                if (!addedMembers.isEmpty()) {
                    List<com.sellerio.lib.data.model.ChatMember> chatMembers = buildChatMembers(groupId, chatId, addedMembers);
                    core.getChatMemberDao().addMembers(chat, chatMembers);
                }

                return null;
            }
        });
    }

    /**
     * Applies the same synchronous self check as addChatMembers. Members are removed locally only
     * after deleteChatMembers returns without throwing. The local removal uses the stored user ids
     * that findIdsByJids returns for the given jids.
     */
    public bolts.Task<Void> removeChatMembers(final long groupId, final Collection<String> accountIds) {
        String selfAccountId = core.requireSession().getJid();
        for (String accountId : accountIds) {
            if (accountId.equals(selfAccountId)) {
                throw new IllegalArgumentException("the method cannot be used to remove self from the chat");
            }
        }

        return Tasks.runCallableOnMain(core.getExecutor(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The chat must be resolved before this method is called
                com.sellerio.lib.data.model.Chat chat = Preconditions.checkNotNull(core.getChatDao().findById(groupId));
                String chatId = Preconditions.checkNotNull(chat.key);

                backendApi.deleteChatMembers(chatId, accountIds);

                List<Long> memberIds = core.getUserDao().findIdsByJids(accountIds);
                core.getChatMemberDao().removeMembers(chat, memberIds);

                return null;
            }
        });
    }

    /**
     * Maps only a StatusException with CONFLICT status to ChatConflictException. Anything else is
     * returned as is.
     */
    private Exception convertConflictException(Exception e) {
        return e instanceof com.sellerio.sdk.backend.exception.StatusException
                && ((com.sellerio.sdk.backend.exception.StatusException) e).getStatus() == com.sellerio.sdk.backend.exception.StatusException.Status.CONFLICT
                ? new ChatConflictException() : e;
    }

    /**
     * Removes self from a group the caller does not own, then applies applyGroupFlag(group, true),
     * the same call made when a pushed leave update affects self. It must run off the main thread.
     * An owner must use deleteGroup instead, since the argument check rejects owned groups.
     */
    public void leaveGroup(com.sellerio.lib.data.model.Group group) throws com.sellerio.sdk.backend.exception.RequestException {
        MainThread.assertNotMainThread();

        Preconditions.checkArgument(!group.isOwner(), "cannot leave own group");

        String accountId = core.requireSession().getJid();
        Collection<String> chatMembers = Collections.singletonList(accountId);

        backendApi.deleteChatMembers(group.chatKey, chatMembers);

        core.getOtrStatusManager().applyGroupFlag(group, true);
    }

    /**
     * Owner-only counterpart of leaveGroup. It deletes the whole chat remotely and then applies
     * the same group flag.
     */
    public void deleteGroup(com.sellerio.lib.data.model.Group group) throws com.sellerio.sdk.backend.exception.RequestException {
        Preconditions.checkArgument(group.isOwner(), "only owner can delete the group");

        backendApi.deleteChat(group.chatKey);

        core.getOtrStatusManager().applyGroupFlag(group, true);
    }

    /**
     * Keys stored groups by their backend chat key. syncGroups removes each match from this map,
     * so the entries left afterwards are groups the backend did not return.
     */
    private static Map<String, com.sellerio.lib.data.model.Group> indexGroupsById(final List<com.sellerio.lib.data.model.Group> groups) {
        return CollectionUtils.toMap(groups, new CollectionUtils.IdentityKeyMapper<com.sellerio.lib.data.model.Group, String>() {
            @Override
            public String getKey(com.sellerio.lib.data.model.Group obj) {
                return obj.chatKey;
            }
        });
    }

    /**
     * Only chats with a user id are indexed, so group chats never appear in this map.
     */
    private static Map<Long, com.sellerio.lib.data.model.Chat> indexChatsByUserId(final List<com.sellerio.lib.data.model.Chat> chats) {
        return CollectionUtils.toFilteredMap(chats, new CollectionUtils.IdentityKeyMapper<com.sellerio.lib.data.model.Chat, Long>() {
            @Override
            public Long getKey(com.sellerio.lib.data.model.Chat obj) {
                return obj.userId;
            }
        }, new Predicate<com.sellerio.lib.data.model.Chat>() {
            @Override
            public boolean apply(com.sellerio.lib.data.model.Chat obj) {
                return obj.userId != null;
            }
        });
    }

    /**
     * Only chats with a group id are indexed. The key is the local group id, which matches the
     * Group's id used in syncGroups.
     */
    private static Map<Long, com.sellerio.lib.data.model.Chat> indexChatsByGroupId(final List<com.sellerio.lib.data.model.Chat> chats) {
        return CollectionUtils.toFilteredMap(chats, new CollectionUtils.IdentityKeyMapper<com.sellerio.lib.data.model.Chat, Long>() {
            @Override
            public Long getKey(com.sellerio.lib.data.model.Chat obj) {
                return obj.groupId;
            }
        }, new Predicate<com.sellerio.lib.data.model.Chat>() {
            @Override
            public boolean apply(com.sellerio.lib.data.model.Chat obj) {
                return obj.groupId != null;
            }
        });
    }

    /**
     * Keys users by jid, so syncDirectChats can find the stored user for each other member's id.
     */
    private static Map<String, com.sellerio.lib.data.model.User> indexContactsById(final List<com.sellerio.lib.data.model.User> contacts) {
        return CollectionUtils.toMap(contacts, new CollectionUtils.IdentityKeyMapper<com.sellerio.lib.data.model.User, String>() {
            @Override
            public String getKey(com.sellerio.lib.data.model.User obj) {
                return obj.jid;
            }
        });
    }

    /**
     * Creates and starts a runner for ChatRefresher only when none is held, so a repeated call
     * while one exists does nothing. The EmptyRecordI and EmptyRecordF handlers clear the field,
     * which lets a later call start a new runner.
     */
    public void startSync() {
        if (syncTask == null) {
            ChatRefresher chatRefresher = new ChatRefresher();
            RunActionTask runnable = new RunActionTask(chatRefresher);
            syncTask = core.getJobManager().createRunner(runnable);
            syncTask.start();
        }
    }

    private void syncChats() throws com.sellerio.sdk.backend.exception.RequestException {
        synchronized (chatLock) {
            syncAllChats();
        }
    }

    /**
     * Fetches every chat from the backend and splits the chats by user limit: above 2 is a group,
     * 2 or less is a direct chat. Local chats are loaded once and indexed separately for each
     * kind, and groups are synced before direct chats. A kind is synced only when the backend
     * returned at least one chat of it. When no groups come back, no stored group is flagged as
     * gone in that pass.
     */
    private void syncAllChats() throws com.sellerio.sdk.backend.exception.RequestException {
        MainThread.assertNotMainThread();

        Collection<com.sellerio.sdk.backend.ChatDataWithMembers> remoteChats = backendApi.getChats();

        List<com.sellerio.sdk.backend.ChatDataWithMembers> groups = new ArrayList<>();
        List<com.sellerio.sdk.backend.ChatDataWithMembers> directs = new ArrayList<>();
        for (com.sellerio.sdk.backend.ChatDataWithMembers chatData : remoteChats) {
            if (chatData.getUserLimit() > 2) {
                groups.add(chatData);
            } else {
                directs.add(chatData);
            }
        }

        List<com.sellerio.lib.data.model.Chat> localChats = core.getChatDao().findAll();
        if (!groups.isEmpty()) {
            Map<Long, com.sellerio.lib.data.model.Chat> chatsByGroupId = indexChatsByGroupId(localChats);
            syncGroups(groups, chatsByGroupId);
        }
        if (!directs.isEmpty()) {
            Map<Long, com.sellerio.lib.data.model.Chat> chatsByUserId = indexChatsByUserId(localChats);
            syncDirectChats(directs, chatsByUserId);
        }
    }

    /**
     * For each backend group, the stored group is taken out of the index and upserted. Its chat is
     * then resolved from the prebuilt index, and a miss there yields a new chat because the holder
     * is non-null. Members are synced last. Groups still in the index afterwards were not returned
     * by the backend, and each one still active gets applyGroupFlag(group, true).
     */
    private void syncGroups(Collection<com.sellerio.sdk.backend.ChatDataWithMembers> groups,
            Map<Long, com.sellerio.lib.data.model.Chat> chatsByGroupId) throws com.sellerio.sdk.backend.exception.RequestException {
        Map<String, com.sellerio.lib.data.model.Group> oldGroupsById = indexGroupsById(core.getGroupLoader().findAll());

        for (com.sellerio.sdk.backend.ChatDataWithMembers chatData : groups) {
            String groupId = chatData.getId();
            // remove rather than get, so after the loop the map holds exactly the stored groups
            // that had no backend match.
            com.sellerio.lib.data.model.Group cachedGroup = oldGroupsById.remove(groupId);
            com.sellerio.lib.data.model.Group group = upsertGroup(chatData, new ValueHolder<>(cachedGroup));

            com.sellerio.lib.data.model.Chat cachedChat = chatsByGroupId.get(group.id);
            ValueHolder<com.sellerio.lib.data.model.Chat> cachedChatHolder = new ValueHolder<>(cachedChat);
            com.sellerio.lib.data.model.Chat chat = resolveChatById(group.id, chatData, cachedChatHolder);
            // The object read from the store is passed here, not the one upsertGroup returned. Its
            // active flag decides between replacing and upserting the members.
            syncChatMembers(chat, chatData, cachedGroup, chatData.getMembers());
        }

        for (com.sellerio.lib.data.model.Group oldGroup : oldGroupsById.values()) {
            if (oldGroup.active) {
                core.getOtrStatusManager().applyGroupFlag(oldGroup, true);
            }
        }
    }

    /**
     * Reduces the backend's direct chats to one per other participant. Stored users for those ids
     * are loaded in one query, and any missing user is created with a null name. Each chat is then
     * resolved against the index by user id, and its members are synced from data already fetched.
     * Chats with no member other than self are dropped. A member sync failure is printed, and the
     * loop continues with the next user.
     */
    private void syncDirectChats(
            Collection<com.sellerio.sdk.backend.ChatDataWithMembers> directs,
            Map<Long, com.sellerio.lib.data.model.Chat> chatsByUserId) {
        Map<String, ChatMembersPair> accounts = new HashMap<>();

        for (com.sellerio.sdk.backend.ChatDataWithMembers chatData : directs) {
            Collection<com.sellerio.sdk.backend.ChatMemberData> members = chatData.getMembers();

            String id = findOtherMemberId(members);
            if (id != null) {
                // put stores the newer entry and returns the previous one, which is put back if it
                // was created later. Example: a stored entry at 2000 ms and a new one at 1500 ms
                // gives 2000 > 1500, so the stored entry wins. With equal times, the newer entry
                // stays.
                ChatMembersPair pair = accounts.put(id, new ChatMembersPair(chatData, members));
                if (pair != null) {
                    // keep the chat with the later creation time
                    long otherCreationTime = chatData.getCreationTimeMillis();
                    long creationTime = pair.getChatData().getCreationTimeMillis();
                    if (creationTime > otherCreationTime) {
                        accounts.put(id, pair);
                    }
                }
            }
        }

        Set<String> jids = accounts.keySet();
        com.sellerio.lib.data.model.UserDao userDao = core.getUserDao();
        List<com.sellerio.lib.data.model.User> contacts = userDao.findByJids(jids);
        Map<String, com.sellerio.lib.data.model.User> userMap = indexContactsById(contacts);

        for (Map.Entry<String, ChatMembersPair> entry : accounts.entrySet()) {
            String id = entry.getKey();
            com.sellerio.lib.data.model.User account = userMap.get(id);
            if (account == null) {
                // create contact
                account = userDao.createUser(id, null);
            }

            ChatMembersPair pair = entry.getValue();
            com.sellerio.sdk.backend.ChatData chatData = pair.getChatData();

            com.sellerio.lib.data.model.Chat cachedChat = chatsByUserId.get(account.id);
            ValueHolder<com.sellerio.lib.data.model.Chat> cachedChatHolder = new ValueHolder<>(cachedChat);
            com.sellerio.lib.data.model.Chat chat =
                    resolveDirectChat(account.id, chatData, cachedChatHolder);

            try {
                syncChatMembers(chat, chatData, null, pair.getMembers());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the local chat for a group. With a holder, its value is used as is, and null means
     * a new chat. Without a holder, the chat is looked up by backend key. A new chat gets only
     * groupId, so it passes the user-or-group check in updateChatFields. On StorageException, the
     * stored chat of the group is loaded and updated instead. A second failure is wrapped in
     * RuntimeException, and a missing stored chat fails the null check.
     */
    private com.sellerio.lib.data.model.Chat resolveChatById(long groupId,
            com.sellerio.sdk.backend.ChatData chatData,
            ValueHolder<com.sellerio.lib.data.model.Chat> cache) {
        com.sellerio.lib.data.model.ChatDao store = core.getChatDao();
        com.sellerio.lib.data.model.Chat chat = cache != null
                ? cache.getValue() : store.findByKey(chatData.getId());
        if (chat == null) {
            chat = new com.sellerio.lib.data.model.Chat();
            chat.groupId = groupId;
        }
        try {
            return updateChatFields(chat, chatData);
        } catch (com.sellerio.lib.error.StorageException e) {
            // fall back to the stored chat of this group
            chat = Preconditions.checkNotNull(store.findByGroupId(groupId));
            try {
                return updateChatFields(chat, chatData);
            } catch (com.sellerio.lib.error.StorageException e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    /**
     * Inserts or updates the group row for a backend chat and returns it. The stored group comes
     * from the holder when one is given, where a null value means none, or from a lookup by chat
     * key otherwise. A new group is inserted as active and owned by the owner's user, who is
     * created when missing. An existing group is written only when its name differs.
     */
    private com.sellerio.lib.data.model.Group upsertGroup(com.sellerio.sdk.backend.ChatData chatData, ValueHolder<com.sellerio.lib.data.model.Group> cache) {
        MainThread.assertNotMainThread();

        String name = chatData.getName();
        if (name == null) {
            // Example: a backend chat with no name gets its chat id as the group name. This means
            // a later sync compares against that id rather than null.
            name = chatData.getId();
        }

        com.sellerio.lib.data.model.Group cachedGroup;
        if (cache != null) {
            com.sellerio.lib.data.model.Group value = cache.getValue();
            // Works on a Group built from the held value rather than on the held object itself.
            cachedGroup = value != null ? new com.sellerio.lib.data.model.Group(value) : null;
        } else {
            String chatId = chatData.getId();
            cachedGroup = core.getGroupLoader().findByChatKey(chatId);
        }

        if (cachedGroup == null) {
            String ownerId = chatData.getOwnerId();
            // The owner's account is stored here when it is not stored yet.
            com.sellerio.lib.data.model.User owner = core.getUserDao().findOrCreate(ownerId);

            cachedGroup = new com.sellerio.lib.data.model.Group();
            cachedGroup.active = true;
            cachedGroup.chatKey = chatData.getId();
            cachedGroup.name = name;
            cachedGroup.ownerId = owner.id;

            core.getGroupLoader().insert(cachedGroup);
        } else {
            if (!TextUtils.equals(name, cachedGroup.name)) {
                cachedGroup.name = name;
                core.getGroupLoader().updateAll(cachedGroup);
            }
            // A group the backend returns again gets applyGroupFlag(group, false), the opposite of
            // the call made when self leaves or the group disappears.
            if (!cachedGroup.active) {
                core.getOtrStatusManager().applyGroupFlag(cachedGroup, false);
            }
        }

        return cachedGroup;
    }

    /**
     * The direct-chat counterpart of resolveChatById. A new chat gets only userId, and both the
     * lookup and the StorageException fallback use the local user id.
     */
    private com.sellerio.lib.data.model.Chat resolveDirectChat(long userId,
            com.sellerio.sdk.backend.ChatData chatData,
            ValueHolder<com.sellerio.lib.data.model.Chat> cache) {
        com.sellerio.lib.data.model.ChatDao store = core.getChatDao();
        com.sellerio.lib.data.model.Chat chat = cache != null
                ? cache.getValue() : store.findByUserId(userId);
        if (chat == null) {
            chat = new com.sellerio.lib.data.model.Chat();
            chat.userId = userId;
        }
        try {
            return updateChatFields(chat, chatData);
        } catch (com.sellerio.lib.error.StorageException e) {
            // fall back to the stored chat of this user
            chat = Preconditions.checkNotNull(store.findByUserId(userId));
            try {
                return updateChatFields(chat, chatData);
            } catch (com.sellerio.lib.error.StorageException e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    /**
     * Writes the backend key and creation time into a chat. A chat whose id is 0 is not stored
     * yet: its key and time are set, and the object ChatBuilder builds replaces the passed one. A
     * stored chat has its creation_time column updated only when the time differs. A changed key
     * is forwarded to updateKey with the chat's local id. Callers continue with the returned chat,
     * which may not be the object passed in.
     */
    private com.sellerio.lib.data.model.Chat updateChatFields(com.sellerio.lib.data.model.Chat chat,
            com.sellerio.sdk.backend.ChatData chatData) throws com.sellerio.lib.error.StorageException {
        Preconditions.checkNotNull(chat);
        // a chat belongs either to a user or to a group
        Preconditions.checkState((chat.userId == null) != (chat.groupId == null));

        String chatId = chatData.getId();
        // The backend value is read as epoch milliseconds by the DateTime constructor.
        DateTime creationTime = new DateTime(chatData.getCreationTimeMillis());
        com.sellerio.lib.data.model.ChatDao store = core.getChatDao();
        if (chat.id == 0L) {
            chat.key = chatId;
            chat.creationTime = creationTime;
            chat = new com.sellerio.lib.chatstate.ChatBuilder(chat).build();
        } else {
            if (!com.sellerio.sdk.utils.ObjectUtils.equals(chat.creationTime, creationTime)) {
                chat.creationTime = creationTime;
                store.updateColumns(chat, new String[]{"creation_time"});
            }
            if (!TextUtils.equals(chat.key, chatId)) {
                chat.key = chatId;
                core.getOtrStatusManager().updateKey(chat.id, chatId);
            }
        }
        return chat;
    }

    /**
     * Returns the account id of the member other than self, or null if there is none.
     */
    private static String findOtherMemberId(Collection<com.sellerio.sdk.backend.ChatMemberData> members) {
        // All non-self members must share one id, so a direct chat listing two different other
        // accounts fails the state check. Example: members self, x, x yield x; members self alone
        // yield null.
        String otherId = null;
        for (com.sellerio.sdk.backend.ChatMemberData member : members) {
            String userId = member.getUserId();
            // Self is identified by the session jid of the CoreManager singleton, so a session
            // must be present for each member checked.
            if (!userId.equals(com.sellerio.lib.core.CoreManager.getInstance().requireSession().getJid())) {
                if (otherId != null) {
                    Preconditions.checkState(otherId.equals(userId));
                } else {
                    otherId = userId;
                }
            }
        }
        return otherId;
    }

    /**
     * Runs under chatLock, so it waits for any full sync in progress.
     */
    private ChatSession getChat(String chatId) throws Exception {
        synchronized (chatLock) {
            return fetchChat(chatId);
        }
    }

    /**
     * Fetches one chat from the backend and stores it. With a user limit above 2 it is a group:
     * the group is upserted, its chat resolved by key, and its members fetched later in
     * syncChatMembers. Otherwise members are fetched now to find the other participant, and the
     * direct chat is resolved by that user, who is created when missing. A direct chat with no
     * other member yields null and stores nothing.
     */
    private ChatSession fetchChat(String chatId) throws Exception {
        ChatSession session = null;
        MainThread.assertNotMainThread();

        com.sellerio.sdk.backend.ChatData chatData = backendApi.getChat(chatId);
        com.sellerio.lib.data.model.Chat chat;
        com.sellerio.lib.data.model.Group group;
        com.sellerio.lib.data.model.Group cachedGroup;
        Collection<com.sellerio.sdk.backend.ChatMemberData> members;
        if (chatData.getUserLimit() > 2) {
            cachedGroup = core.getGroupLoader().findByChatKey(chatId);
            // The stored group is wrapped in a holder, so upsertGroup skips its own lookup.
            group = upsertGroup(chatData, new ValueHolder<>(cachedGroup));
            chat = resolveChatById(group.id, chatData, null);
            members = null;
        } else {
            members = backendApi.getChatMembers(chatId);
            String otherId = findOtherMemberId(members);
            if (otherId != null) {
                // The other member's account is stored first if it is not yet.
                chat = resolveDirectChat(core.getUserDao().findOrCreate(otherId).id, chatData, null);
                group = null;
                cachedGroup = null;
            } else {
                cachedGroup = null;
                group = null;
                chat = null;
            }
        }

        if (chat != null) {
            syncChatMembers(chat, chatData, cachedGroup, members);
            if (chat.userId != null) {
                // A direct chat gets a plain ChatSession. A group chat gets a GroupChatSession
                // that also carries the upserted group.
                session = new ChatSession(chat, chatData);
            } else {
                if (chat.groupId == null) {
                    throw new IllegalStateException("invalid chat");
                }
                com.sellerio.lib.data.model.Group checkedGroup = Preconditions.checkNotNull(group);
                session = new GroupChatSession(chat, chatData, checkedGroup);
            }
        }
        return session;
    }

    /**
     * Inserts or updates the members of the specified chat.
     *
     * @param chat        a chat
     * @param chatData    the backend data of the chat
     * @param cachedGroup the stored group, if any
     * @param members     the members, fetched from the backend when null
     */
    private List<com.sellerio.lib.data.model.ChatMember> syncChatMembers(
            com.sellerio.lib.data.model.Chat chat,
            com.sellerio.sdk.backend.ChatData chatData,
            com.sellerio.lib.data.model.Group cachedGroup,
            Collection<com.sellerio.sdk.backend.ChatMemberData> members) throws com.sellerio.sdk.backend.exception.RequestException {
        MainThread.assertNotMainThread();

        // A session supplies the self guid for the filter below. Without one, the call fails with
        // IllegalStateException before any fetch.
        final com.sellerio.sdk.backend.BackendSession session = backendApi.getSession();
        if (session == null) {
            throw new IllegalStateException("backend api isn't connected");
        }

        // Callers that already hold members pass them in, which avoids a second request.
        if (members == null) {
            String chatId = chatData.getId();
            members = backendApi.getChatMembers(chatId);
        }
        // remove self guid from chat members
        CollectionUtils.removeIf(members, new Predicate<com.sellerio.sdk.backend.ChatMemberData>() {
            @Override
            public boolean apply(com.sellerio.sdk.backend.ChatMemberData obj) {
                return obj.getGuid().equals(session.getSelfGuid());
            }
        });

        String chatId = chatData.getId();
        // chat.id is the local id of the chat returned by updateChatFields, and it is stored as
        // each member's chatId.
        List<com.sellerio.lib.data.model.ChatMember> chatMembers = buildChatMembers(chat.id, chatId, members);

        com.sellerio.lib.data.model.ChatMemberDao store = core.getChatMemberDao();

        // upsert the members
        if (chat.groupId != null) {
            // Only an existing, active stored group takes the replace path. A group with no stored
            // record, such as a freshly created one, has its members upserted.
            if (cachedGroup != null && cachedGroup.active) {
                store.replaceMembers(chat, chatMembers);
            } else {
                store.upsertMembers(chatMembers);
            }
        } else if (chat.userId != null) {
            int count = store.upsertMembers(chatMembers);

            // The snapshot is posted only when upsertMembers reports a nonzero count and the
            // chat's key equals the backend id.
            if (count > 0 && chatId.equals(chat.key)) {
                MainThread.postEvent(new MemberListSnapshot(chat.id, chatMembers));
            }
        } else {
            throw new IllegalArgumentException("invalid chat");
        }
        return chatMembers;
    }

    /**
     * Builds member rows without storing them. The exception is that a user missing from the store
     * is created with the computed display name. The groupId parameter is the local chat id, and
     * it is written into each row's chatId.
     */
    private List<com.sellerio.lib.data.model.ChatMember> buildChatMembers(long groupId, String chatId,
            Collection<com.sellerio.sdk.backend.ChatMemberData> members) {
        MainThread.assertNotMainThread();

        List<com.sellerio.lib.data.model.ChatMember> chatMembers = new ArrayList<>(members.size());

        for (com.sellerio.sdk.backend.ChatMemberData member : members) {
            com.sellerio.lib.data.model.UserDao userDao = core.getUserDao();
            String accountId = member.getUserId();
            String name = displayName(accountId, member.getName());

            com.sellerio.lib.data.model.User user = userDao.findByJid(accountId);
            if (user == null) {
                user = userDao.createUser(accountId, name);
            }

            com.sellerio.lib.data.model.ChatMember chatMember = new com.sellerio.lib.data.model.ChatMember();
            chatMember.guid = member.getGuid();
            chatMember.chatId = groupId;
            chatMember.chatKey = chatId;
            chatMember.userId = user.id;

            chatMembers.add(chatMember);
        }

        return chatMembers;
    }

    /**
     * The message is built on the calling thread and sent on CoreManager's executor.
     */
    public bolts.Task<String> sendTextMessage(final String chatId, final String recipientGuid, final String content) {
        // The message and its single-recipient body are built on the calling thread, and only the
        // send is deferred. The task yields the first id returned for the batch.
        Collection<com.sellerio.sdk.backend.MemberText> body = Collections.singleton(new com.sellerio.sdk.backend.MemberText(recipientGuid, content));
        final com.sellerio.sdk.backend.OutgoingMessageData message = new com.sellerio.sdk.backend.OutgoingMessageData(chatId, body, null);

        return Tasks.runCallableOnMain(core.getExecutor(), new Callable<String>() {
            @Override
            public String call() throws Exception {
                return sendMessage(message);
            }
        });
    }

    public String sendMessage(com.sellerio.sdk.backend.OutgoingMessageData message) throws com.sellerio.sdk.backend.exception.RequestException {
        // Sends a one-element batch and returns the first id in the list the backend returns.
        return sendMessages(Collections.singletonList(message)).get(0);
    }

    public List<String> sendMessages(List<com.sellerio.sdk.backend.OutgoingMessageData> messages) throws com.sellerio.sdk.backend.exception.RequestException {
        // At most 10 messages go in one call. Example: 10 go out in one request, while 11 throw
        // IllegalStateException before any request is made.
        Preconditions.checkState(messages.size() <= 10);
        return backendApi.sendMessages(messages);
    }

    /**
     * The read receipts are sent on CoreManager's executor.
     */
    public bolts.Task<Void> markMessagesRead(final Collection<String> sourceMessageIds) {
        return Tasks.runCallableOnMain(core.getExecutor(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The ids are passed through as given, with no local lookup or change to stored
                // state.
                backendApi.sendMessagesRead(sourceMessageIds);
                return null;
            }
        });
    }

    /**
     * An image URL takes precedence. Without one, a text-and-color avatar is built only when both
     * values are present, and otherwise null is returned. Example: text with no color yields null.
     */
    public static com.sellerio.lib.avatar.Avatar avatarFromData(com.sellerio.sdk.backend.AvatarData data) {
        String imageUrl = data.getImageUrl();
        if (imageUrl != null) {
            Uri uri = Uri.parse(imageUrl);
            return new com.sellerio.lib.avatar.UriAvatar(uri);
        } else {
            String text = data.getText();
            Integer color = data.getColor();
            if (text != null && color != null) {
                return new com.sellerio.lib.avatar.AvatarModel(text, color);
            }
        }
        return null;
    }

    /**
     * Converts in the direction opposite to avatarFromData. A null avatar yields data with text,
     * color and image URL all set to null explicitly. A model sets only text and color, and a URI
     * avatar sets only the image URL. Any other Avatar type throws RuntimeException.
     */
    public static com.sellerio.sdk.backend.AvatarDataOut avatarToData(com.sellerio.lib.avatar.Avatar avatar) {
        com.sellerio.sdk.backend.AvatarDataOut data;
        if (avatar == null) {
            data = new com.sellerio.sdk.backend.AvatarDataOut.Builder().setText(null).setColor(null).setImageUrl(null).build();
        } else if (avatar instanceof com.sellerio.lib.avatar.AvatarModel) {
            com.sellerio.lib.avatar.AvatarModel avatarModel = (com.sellerio.lib.avatar.AvatarModel) avatar;
            data = new com.sellerio.sdk.backend.AvatarDataOut.Builder().setText(avatarModel.name).setColor(avatarModel.color).build();
        } else if (avatar instanceof com.sellerio.lib.avatar.UriAvatar) {
            com.sellerio.lib.avatar.UriAvatar uriAvatar = (com.sellerio.lib.avatar.UriAvatar) avatar;
            String imageUrl = uriAvatar.uri.toString();
            data = new com.sellerio.sdk.backend.AvatarDataOut.Builder().setImageUrl(imageUrl).build();
        } else {
            throw new RuntimeException("unsupported avatar type");
        }
        return data;
    }

    public static com.sellerio.lib.data.model.ChatFlag presenceToStatus(com.sellerio.sdk.backend.Presence presence) {
        // Passes the backend's last-seen timestamp through as is, unlike handleOnlineStatus, which
        // uses the local clock.
        return new com.sellerio.lib.data.model.ChatFlag(presence.isOnline(), presence.getLastSeenTimestamp());
    }

    /**
     * Derives the name shown for a member. With no full name, the local part of the user id is
     * used. When EmailUtils.getDomain finds a domain in the full name that equals the user id's
     * domain, the full name is cut to its local part. Any other full name is returned unchanged.
     * Example: both in domain d yields the local part; a full name in another domain is kept
     * whole.
     */
    public static String displayName(String userId, String fullName) {
        if (fullName != null) {
            String domain = com.sellerio.lib.util.EmailUtils.getDomain(fullName);
            if (domain != null) {
                String ownerDomain = com.sellerio.lib.util.EmailUtils.requireDomain(userId);
                if (ownerDomain.equals(domain)) {
                    return com.sellerio.lib.util.EmailUtils.getLocalPart(fullName);
                }
            }
        } else {
            return com.sellerio.lib.util.EmailUtils.getLocalPart(userId);
        }

        return fullName;
    }

    /**
     * The Group passed in is renamed in place and returned, so the caller's instance carries the
     * new name once the task completes.
     */
    public bolts.Task<com.sellerio.lib.data.model.Group> renameChat(final com.sellerio.lib.data.model.Group group, final String name) {
        return Tasks.runCallableOnMain(core.getExecutor(), new Callable<com.sellerio.lib.data.model.Group>() {
            @Override
            public com.sellerio.lib.data.model.Group call() throws Exception {
                renameChatRemote(group, name);
                return group;
            }
        });
    }

    /**
     * The local name changes only after customizeChat returns. A failed request therefore leaves
     * group.name and the stored row untouched. Only the name column is written.
     */
    private void renameChatRemote(com.sellerio.lib.data.model.Group group, String name) throws Exception {
        String groupId = group.chatKey;
        com.sellerio.sdk.backend.ChatCustomizations chatCustomizations = new com.sellerio.sdk.backend.ChatCustomizations.Builder()
                .setName(name)
                .build();

        backendApi.customizeChat(groupId, chatCustomizations);

        group.name = name;

        core.getGroupLoader().updateColumns(group, new String[]{"name"});
    }

    /**
     * Holds a direct chat's backend data together with the members already fetched for it.
     * syncDirectChats can then compare creation times and sync members without another request.
     */
    private static class ChatMembersPair {
        private final com.sellerio.sdk.backend.ChatData chatData;
        private final Collection<com.sellerio.sdk.backend.ChatMemberData> members;

        public ChatMembersPair(com.sellerio.sdk.backend.ChatData chatData, Collection<com.sellerio.sdk.backend.ChatMemberData> members) {
            this.chatData = Preconditions.checkNotNull(chatData);
            this.members = Preconditions.checkNotNull(members);
        }

        public com.sellerio.sdk.backend.ChatData getChatData() {
            return chatData;
        }

        public Collection<com.sellerio.sdk.backend.ChatMemberData> getMembers() {
            return members;
        }
    }

    /**
     * Returned by fetchChat. It pairs the stored chat with the backend data it was resolved from,
     * and handleChatEnter reads the owner id from that data.
     */
    private static class ChatSession {
        private final com.sellerio.lib.data.model.Chat record;
        private final com.sellerio.sdk.backend.ChatData chatData;

        ChatSession(com.sellerio.lib.data.model.Chat record, com.sellerio.sdk.backend.ChatData chatData) {
            this.record = Preconditions.checkNotNull(record);
            this.chatData = Preconditions.checkNotNull(chatData);
        }

        public com.sellerio.lib.data.model.Chat getRecord() {
            return record;
        }

        public com.sellerio.sdk.backend.ChatData getChatData() {
            return chatData;
        }
    }

    private static class GroupChatSession extends ChatSession {
        private final com.sellerio.lib.data.model.Group group;

        /**
         * Requires a non-null group in addition to the chat record and backend data checked by the
         * parent constructor.
         */
        public GroupChatSession(com.sellerio.lib.data.model.Chat record, com.sellerio.sdk.backend.ChatData chatData, com.sellerio.lib.data.model.Group group) {
            super(record, chatData);
            this.group = Preconditions.checkNotNull(group);
        }
    }

    /**
     * Handed to RunActionTask by startSync. Its private constructor means only ChatManager creates
     * it, and refresh runs syncChats under chatLock.
     */
    public class ChatRefresher {
        private ChatRefresher() {
        }

        public void refresh() throws com.sellerio.sdk.backend.exception.RequestException {
            ChatManager.this.syncChats();
        }
    }

    /**
     * Thrown from the addChatMembers task when the backend answers with a CONFLICT status.
     */
    public static class ChatConflictException extends Exception {
    }

    /**
     * Declared by resolveChat and the direct-chat creation path. createDirectChat reports it as
     * USER_DOES_NOT_EXISTS before rethrowing it.
     */
    public static class UserNotFoundException extends Exception {
    }
}
