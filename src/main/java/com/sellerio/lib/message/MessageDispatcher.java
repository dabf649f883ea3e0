/*
 * Routes chat messages in both directions and keeps their read state and favorites counters.
 * Outgoing messages are built by MessageBuilder and sent through resend. A "pending" message goes
 * to PendingQueue for its upload first, and the queue's listener then commits "queued" and calls
 * deliver, or commits "prepare_failed". Incoming packet batches are grouped per conversation,
 * decrypted with that conversation's SecureSession, and split by packet type into new messages,
 * deletions, key-mismatch reports and handshakes. Read marking runs on the core executor, either
 * per chat or for ids batched by ReceiptBatcher, and ends by queuing a DeleteMessagesTask for the
 * messages' delivery ids.
 */
package com.sellerio.lib.message;

import android.content.Context;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.core.ChatNotifier;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.model.AudioDataRequest;
import com.sellerio.lib.model.ConversationCollectionHolder;
import com.sellerio.lib.model.ConversationSnapshot;
import com.sellerio.lib.model.DocumentDataRequest;
import com.sellerio.lib.model.FileChannelRequest;
import com.sellerio.lib.model.FlaggedMessageRequest;
import com.sellerio.lib.model.ImageDataRequest;
import com.sellerio.lib.model.KeyHolderRequest;
import com.sellerio.lib.model.MessageDataHolder;
import com.sellerio.lib.model.MessageRequestA;
import com.sellerio.lib.model.MessageRequestC;
import com.sellerio.lib.model.NamedMessageHolder;
import com.sellerio.lib.model.NamedMessageRequest;
import com.sellerio.lib.model.PresenceRequest;
import com.sellerio.lib.model.TypingRequest;
import com.sellerio.lib.model.VideoDataRequest;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.MessageStore;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.task.ChatRequestTask;
import com.sellerio.lib.task.ClientCredentials;
import com.sellerio.lib.task.DeleteMessagesTask;
import com.sellerio.lib.task.JobKeys;
import com.sellerio.lib.task.JobManager;
import com.sellerio.lib.task.MessageDeliveryTask;
import com.sellerio.lib.task.SendMessagesTask;
import com.sellerio.lib.message2.AttachmentHandler;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.message2.ItemList;
import com.sellerio.lib.message2.MessageDeleted;
import com.sellerio.lib.message2.OtrStarted;
import com.sellerio.lib.message2.PacketId;
import com.sellerio.lib.message2.ParticipantsAdded;
import com.sellerio.lib.message2.Participants;
import com.sellerio.lib.message2.PresenceMessage;
import com.sellerio.lib.message2.ReceiptMessage;
import com.sellerio.lib.message2.ResultVisitor;
import com.sellerio.lib.message2.StateMessage;
import com.sellerio.lib.message2.TypingMessage;
import com.sellerio.lib.packet.DeleteMessagePacket;
import com.sellerio.lib.packet.EncryptedPacket;
import com.sellerio.lib.packet.HandshakePacket;
import com.sellerio.lib.packet.MessagePacket;
import com.sellerio.lib.packet.Packet;
import com.sellerio.lib.packet.UnreadablePacket;
import com.sellerio.lib.session.SecureSession;
import com.sellerio.lib.session.SessionState;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.Converter;
import com.sellerio.lib.util.MainThread;
import com.sellerio.lib.util.Predicate;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;

public class MessageDispatcher {
    private final CoreManager core;
    private final PendingQueue pendingQueue;
    /**
     * Receives every message that is read and carries a destruction timeout, and is cleared per
     * message or all at once.
     */
    private final MessageCleaner readReceipts;
    /**
     * Collects message ids passed to throttle and hands them back in batches to queueListener.
     */
    private final ReceiptBatcher throttler;

    private final ReceiptBatcher.BatchListener queueListener = new ReceiptBatcher.BatchListener() {
        @Override
        public void onBatchReady(Set<Long> messages) {
            // A null chat id makes markMessagesRead take the id branch, so only the batched
            // messages are marked.
            markMessagesRead(null, messages);
        }
    };

    /**
     * Turns PendingQueue upload outcomes into stored statuses; PendingQueue's StateListener calls
     * it only until a reset disables that listener.
     */
    private final PendingQueue.Listener statusListener = new PendingQueue.Listener() {
        @Override
        public void onQueued(final Message message) {
            new MessageUpdater(message)
                    .setStatus("queued")
                    .commitAsync(new Runnable() {
                        @Override
                        public void run() {
                            deliver(message);
                        }
                    });
        }

        @Override
        public void onPrepareFailed(final Message message) {
            new MessageUpdater(message)
                    .setStatus("prepare_failed")
                    .commitAsync(null);
        }

        @Override
        public void onStatusChanged(Message message, Progress state) {
            // PendingQueue reports the first progress from the main thread and later ones from its
            // task, so the event is always handed to the main thread.
            MainThread.postEvent(new MessageDataHolder(message, state));
        }
    };

    public MessageDispatcher(CoreManager core, EventBus eventBus) {
        this.core = Preconditions.checkNotNull(core);
        // The listener fields are initialised before the constructor body runs, so statusListener
        // and queueListener are never null here.
        pendingQueue = new PendingQueue(eventBus, this.statusListener);
        readReceipts = new MessageCleaner(core, this, eventBus);
        throttler = new ReceiptBatcher();
        // Ids tracked within this 250 ms delay end up in one batch and one markMessagesRead call.
        throttler.setDelayMillis(250);
        throttler.setListener(queueListener);
        // Registration comes last so no @Subscribe handler can run before the collaborators above
        // exist.
        eventBus.register(this);
    }

    /**
     * With uiThread true the message is built asynchronously and resend runs in the continuation,
     * on the app executor (not on the main thread, where deliver throws, if the build ends first).
     * Otherwise it is built on the calling thread, which then carries resend and any delivery, so
     * it must not be the main thread.
     */
    public void sendMessage(com.sellerio.lib.message2.Message msg, long chatId, long timerVal, boolean uiThread) {
        // The timer value goes to withSequence here just as handleNewMessage passes an incoming
        // packet's destruction timeout.
        MessageBuilder builder = new MessageBuilder(chatId, msg)
                .markPending()
                .withSequence(timerVal);
        if (uiThread) {
            builder.sendAsync().onSuccess(new bolts.Continuation<Message, Void>() {
                @Override
                public Void then(bolts.Task<Message> task) throws Exception {
                    Message pending = task.getResult();
                    resend(pending);
                    return null;
                }
            }, core.getExecutor());
        } else {
            Message pending = builder.build();
            resend(pending);
        }
    }

    private void resend(Message currentSync) {
        // A message only has to be prepared (uploaded) while its status is "pending".
        if ("pending".equals(currentSync.status)) {
            // Pending messages still have to be prepared; anything else goes straight to delivery.
            queuePending(currentSync);
        } else {
            deliver(currentSync);
        }
    }

    // Resend/retry an outgoing message that previously had an error in sending/preparing.
    public void retryFailed(final Message message) {
        // The new status is committed before the callback runs, so the retried worker sees
        // "queued" or "pending" rather than the failed status; for example "delivery_failed"
        // becomes "queued" and then deliver runs. A message in any other state is rejected.
        switch (message.status) {
            case "delivery_failed":
                new MessageUpdater(message)
                        .setStatus("queued")
                        .commitAsync(new Runnable() { public void run() { deliver(message); } });
                break;
            case "prepare_failed":
                new MessageUpdater(message)
                        .setStatus("pending")
                        .commitAsync(new Runnable() { public void run() { queuePending(message); } });
                break;
            default:
                throw new IllegalArgumentException("invalid message state");
        }
    }

    private void deliver(Message m) {
        MainThread.assertNotMainThread();
        // The job is added under the chat's job key from getChatKey, so sends for one contact or
        // group share a key; a missing chat fails the precondition in getChatKeyById.
        SendMessagesTask sendTask= new SendMessagesTask(m.id);
        String key = getChatKeyById(m.chatId);
        core.getJobManager().addJob(key, sendTask);
    }

    // Add a pending message to the queue, starting its upload task if its content needs one.
    public void queuePending(Message message) {
        pendingQueue.queue(message);
    }

    // Returns the progress of a pending message - or null if not queued.
    public Progress getPendingMessage(long messageId) {
        return pendingQueue.getTaskStatus(messageId);
    }

    // Cancel a pending message task.
    public boolean cancelPending(long messageId) {
        // Returns false when no task is held for the id; otherwise PendingQueue drops the entry
        // and interrupts the future.
        return pendingQueue.cancelTask(messageId);
    }

    /**
     * True from registration in PendingQueue.runTask until the task finishes or is cancelled,
     * since the task removes its own entry when it ends.
     */
    public boolean isPending(long messageId) {
        return pendingQueue.hasTask(messageId);
    }

    /**
     * Puts each chat that has messages on the favorites list, pointing at its newest message; each
     * message stored later keeps that pointer and the counters up to date (onEvent(MessageRequestA)).
     */
    public bolts.Task<Void> loadFavorites() {
        // Runs on the core executor. Chats with no messages, and chats already on the list, are
        // skipped, so running it again adds nothing; only chatId and lastMsgId are set here.
        return Tasks.runCallable(core.getExecutor(), new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                com.sellerio.lib.data.model.ChatLoader favorites = core.getChatLoader();
                for (Chat chat : core.getChatDao().findAll()) {
                    Message latest = core.getMessageStore().getLatestMessage(chat.id);
                    if (latest != null && favorites.findFavoriteChat(chat.id) == null) {
                        com.sellerio.lib.data.model.FavoriteChat favorite = new com.sellerio.lib.data.model.FavoriteChat();
                        favorite.chatId = chat.id;
                        favorite.lastMsgId = latest.id;
                        favorites.insert(favorite);
                    }
                }
                return null;
            }
        });
    }

    /**
     * A stored message becomes its chat's last one on the favorites list (the chat is put there when
     * it is not); one that came in unread is counted there, the first such one marking where the
     * chat's new messages begin.
     */
    @Subscribe
    public void onEvent(MessageRequestA event) {
        Message message = event.getMessage();
        // Invisible messages leave the favorites list and its counters untouched.
        if (message.invisible) return;
        // Counted: a message that came in unread, unless the open chat took it as read.
        boolean unread = "in_unread".equals(message.readStatus)
                && !(event instanceof FlaggedMessageRequest && ((FlaggedMessageRequest) event).isFlagged());
        com.sellerio.lib.data.model.ChatLoader favorites = core.getChatLoader();
        if (favorites.findFavoriteChat(message.chatId) == null) {
            com.sellerio.lib.data.model.FavoriteChat favorite = new com.sellerio.lib.data.model.FavoriteChat();
            favorite.chatId = message.chatId;
            favorites.insert(favorite);
        }
        // The message id is always passed as the chat's last message; for an unread one the id and
        // a count of 1 go in as the first-new-message id and increment, while a read one passes
        // null for both.
        favorites.updateCounters(message.chatId, message.id, unread ? message.id : null, unread ? 1 : null);
    }

    /**
     * A chat leaves the favorites list with its local history, so the next load does not bring it
     * back.
     */
    public void removeFromFavorites(long chatId) {
        // Runs on the calling thread; the favorites entry goes first, then every stored message of
        // the chat.
        core.getChatLoader().deleteByChatId(chatId);
        core.getMessageStore().deleteChatMessages(chatId);
    }

    // Read messages that carry a destruction timeout are handed to the cleaner.
    @Subscribe
    public void onEvent(MessageRequestC event) {
        Message message = event.getMessage();
        // Only a positive timeout in either read state qualifies; a timeout of 0, or a message
        // still in "in_unread", is never scheduled.
        if (message.destructionTimeout > 0L
                && ("out_read".equals(message.readStatus) || "in_read".equals(message.readStatus))) {
            readReceipts.schedule(message);
        }
    }

    @Subscribe
    public void onEvent(ImageDataRequest event) {
        final Chat chat = event.getChat();
        TypingMessage typing = new TypingMessage();
        // Built and sent asynchronously, so the event handler does not wait on the build.
        new MessageBuilder(chat.id, typing)
                .setDirection(true)
                .sendAsync();
    }

    // Separates a flat list of incoming packets by conversation and handles each group
    // with that conversation's session.
    @Subscribe
    public void onEvent(final ConversationCollectionHolder event) {
        // Group events by conversation
        Map<String, List<Packet>> conversationMap = new HashMap<String, List<Packet>>();
        // Packets keep their arrival order inside a group, but groups are handled in HashMap
        // order. For example packets A(g1), B(g2), C(g1) give g1:[A, C] and g2:[B].
        for (Packet e : event.getConversations()) {
            ChatMember u = e.getConversation();
            List<Packet> conversationEvents = conversationMap.get(u.guid);
            if (conversationEvents == null) {
                conversationEvents = new ArrayList<Packet>();
                conversationMap.put(u.guid, conversationEvents);
            }
            conversationEvents.add(e);
        }

        // Fire events for each set
        for (Map.Entry<String, List<Packet>> entry : conversationMap.entrySet()) {
            String guid = entry.getKey();
            List<Packet> rawEvents = entry.getValue();
            // Each group is decrypted with a session looked up by its guid, created if none exists
            // yet.
            SecureSession s = core.getSecureSessions().getOrCreateSession(guid);
            Collection<Packet> events = this.decryptEvents(s, rawEvents);
            handleEvents(events);
        }
    }

    private void handleEvents(Collection<Packet> events) {
        for (Packet e : events) {
            // Every packet is announced first, including types none of the branches below handles.
            MainThread.postEvent(new KeyHolderRequest(e));
            if (e instanceof MessagePacket) {
                handleNewMessage((MessagePacket) e);
            } else if (e instanceof DeleteMessagePacket) {
                handleAck((DeleteMessagePacket) e);
            } else if (e instanceof UnreadablePacket) {
                applyRemoteEvent((UnreadablePacket) e);
            } else if (e instanceof HandshakePacket) {
                // Handshake packets are handed to the peer found by the conversation's chat id.
                core.getPeerRegistry().getPeer(e.getConversation().chatId).onPacket((HandshakePacket) e);
            }
        }
    }

    private Collection<Packet> decryptEvents(final SecureSession s, Collection<Packet> events) {
        // Apply the decrypt function to all passed in values, removing any null outputs
        return CollectionUtils.map(events, new Converter<Packet, Packet>() {
            public Packet convert(Packet event) {
                // Packets that are not encrypted pass through unchanged.
                if (event instanceof EncryptedPacket) {
                    EncryptedPacket e = (EncryptedPacket) event;
                    try {
                        event = s.decrypt(e);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Take the joint session identifer and fetch the remote chat request info
                        String packetId = event.getDeliveryId();
                        String keyId = e.getKeyId();
                        ClientCredentials key = new ClientCredentials(packetId, keyId);
                        ChatMember channel = event.getConversation();
                        ChatRequestTask chatRequest = new ChatRequestTask(key, channel.id);
                        String jobKey = JobKeys.networkKey();
                        core.getJobManager().addJob(jobKey, chatRequest);
                        // The null output is dropped by the filter below, so a packet that cannot
                        // be decrypted is never handled; only the chat request job remains.
                        return null;
                    }
                }
                return event;
            }
        }, new CollectionUtils.ItemFilter<Packet, Packet>() {
            @Override
            public boolean acceptsOutput(Packet output) {
                return output != null;
            }
        });
    }

    /**
     * Handles a report that a sent message could not be read: with an active session whose key id
     * matches the report, the handshake restarts and delivery of the conversation is requeued from
     * that message.
     */
    private void applyRemoteEvent(UnreadablePacket packet) {
        MainThread.assertNotMainThread();
        String packetId = packet.getId();
        Message localMessage = core.getMessageStore().getByDeliveryId(packetId);
        // Reports for delivery ids not stored locally are ignored.
        if (localMessage != null) {
            ChatMember conversation = packet.getConversation();
            String sessionId = conversation.guid;
            SecureSession s = core.getSecureSessions().getOrCreateSession(sessionId);
            // The per-member lock is held across the session check, handshake and index update;
            // the early return still reaches the finally block and unlocks.
            ReentrantLock lock = core.getLockRegistry().getMemberLock(conversation.id);
            lock.lock();
            try {
                if (s.getState() != SessionState.ACTIVE) {
                    return;
                }
                String keyId = packet.getKeyId();
                if (s.getKeyId().equals(keyId)) {
                    // Restart the session handshake
                    s.startHandshake();
                    // Queue a delivery for the conversation once the sent index is reserved
                    long sentIndex = localMessage.sentIndex - 1;
                    if (core.getChatMemberDao().updateLastSentIndexIfNewer(conversation.id, sentIndex)) {
                        String jobKey = JobKeys.chatMemberKey(conversation.id);
                        JobManager jobManager = core.getJobManager();
                        if (jobManager.isAvailable(jobKey)) {
                            jobManager.addJob(jobKey, new MessageDeliveryTask(conversation.id));
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure is printed and swallowed, so one bad report does not stop the rest
                // of the batch.
                ex.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    @Subscribe
    public void onEvent(FileChannelRequest event) {
        Chat chat = event.getChat();
        if (chat.getOtrStatus() == SessionState.ACTIVE) {
            Message lastSentMessage = core.getMessageStore().getLatestMessage(chat.id);
            // For an active session, the notice is sent only when the chat is empty or its newest
            // message predates the reset. For example, with otrResetTime 5000 a message at 4000
            // triggers it and one at 6000 does not.
            if (lastSentMessage == null || lastSentMessage.creationTime.getMillis() < chat.otrResetTime) {
                OtrStarted started = new OtrStarted();
                new MessageBuilder(chat.id, started)
                        .setDirection(true)
                        .send();
            }
        }
    }

    @Subscribe
    public void onEvent(AudioDataRequest event) {
        final Chat chat = event.getChat();
        StateMessage reset = new StateMessage();
        // Like the other single-message handlers, this sends asynchronously; only the direction
        // flag differs between them.
        new MessageBuilder(chat.id, reset)
                .setDirection(false)
                .sendAsync();
    }

    @Subscribe
    public void onEvent(DocumentDataRequest event) {
        Chat chat = event.getChat();
        ReceiptMessage message = new ReceiptMessage();
        new MessageBuilder(chat.id, message)
                .setDirection(false)
                .sendAsync();
    }

    @Subscribe
    public void onEvent(VideoDataRequest event) {
        Chat chat = event.getChat();
        PresenceMessage message = new PresenceMessage();
        new MessageBuilder(chat.id, message)
                .setDirection(true)
                .sendAsync();
    }

    @Subscribe
    public void onEvent(final ConversationSnapshot snapshot) {
        // Moved onto the core executor because syncParticipants asserts it is off the main thread.
        core.getExecutor().execute(new Runnable() {
            public void run() {
                syncParticipants(snapshot);
            }
        });
    }

    private void syncParticipants(ConversationSnapshot snapshot) {
        MainThread.assertNotMainThread();
        long chatId = snapshot.getId();
        long accountId = core.requireSession().getUserId();
        final Set<Long> knownAdmins = ChatMember.collectUserIds(snapshot.getAdmins());
        // Pending members become an ItemList message, skipping anyone already an admin and the
        // signed-in account.
        Collection<ChatMember> newPending = CollectionUtils.filter(snapshot.getPending(), new Predicate<ChatMember>() {
            @Override
            public boolean apply(ChatMember value) {
                return !knownAdmins.contains(value.userId) && value.userId != accountId;
            }
        });
        if (!newPending.isEmpty()) {
            Collection<Participants.Participant> metadata = mapParticipants(newPending);
            ItemList items = new ItemList(metadata);
            new MessageBuilder(chatId, items)
                    .send();
        }

        final Set<Long> knownMembers = ChatMember.collectUserIds(snapshot.getMembers());
        // Removed users still listed as members, and the signed-in account, are left out; the rest
        // become a ParticipantsAdded message.
        Collection<ChatMember> newMembers = CollectionUtils.filter(snapshot.getRemoved(), new Predicate<ChatMember>() {
            @Override
            public boolean apply(ChatMember value) {
                return !knownMembers.contains(value.userId) && value.userId != accountId;
            }
        });
        if (!newMembers.isEmpty()) {
            Collection<Participants.Participant> metadata = mapParticipants(newMembers);
            ParticipantsAdded joined = new ParticipantsAdded(metadata);
            new MessageBuilder(chatId, joined)
                    .send();
        }
    }

    private static Collection<Participants.Participant> mapParticipants(Collection<ChatMember> newMembers) {
        MainThread.assertNotMainThread();
        final Set<Long> userIds = ChatMember.collectUserIds(newMembers);
        // One Participant is built per profile the DAO returns for these ids, with its id and
        // name.
        Collection<User> profiles = CoreManager.getInstance()
            .getUserDao().findByIds(userIds);
        return CollectionUtils.map(profiles,
                new Converter<User, Participants.Participant>() {
                    public Participants.Participant convert(User profile) {
                        return new Participants.Participant(profile.id, profile.name);
                    }
                }
        );
    }

    @Subscribe
    public void onEvent(final NamedMessageHolder event) {
        final NamedMessageRequest request = event.getRequest();
        // Only a request that is not yet sent with the label "pending" leads to a toast.
        if (!request.isSent() && "pending".equals(request.getLabel())) {
            final Message message = request.getMessage();
            // DeliveryChecker limits toasts to file content; "queued" shows the success text,
            // "prepare_failed" the error text, and any other status shows nothing.
            boolean notify = message.getContent().accept(new DeliveryChecker());
            if (notify) {
                Context context = this.core.getContext();
                ChatNotifier alerts = this.core.getChatNotifier();
                if ("queued".equals(message.status)) {
                    alerts.showText(context.getString(R.string.sf__file_upload_success));
                } else if ("prepare_failed".equals(message.status)) {
                    alerts.showText(context.getString(R.string.sf__file_upload_error));
                }
            }
        }
    }

    @Subscribe
    public void onEvent(NamedMessageRequest event) {
        Message message = event.getMessage();
        // Logs only transitions that end in "sent".
        if ("sent".equals(message.status)) {
            core.getEventLogger().logMessageSent(message);
        }
    }

    private void handleNewMessage(MessagePacket packet) {
        MainThread.assertNotMainThread();
        // The stored message takes the peer's sequence, the packet's delivery id and timestamp, and
        // the packet's destruction timer.
        long lastSentIndex = packet.getPeer().id;
        com.sellerio.lib.message2.Message decrypted = packet.getContent();
        String packetId = packet.getDeliveryId();
        DateTime timestamp = packet.getTimestamp();
        ChatMember conversation = packet.getConversation();
        long timerVal = packet.getDestructionTimeout();
        MessageBuilder builder = new MessageBuilder(conversation.chatId, decrypted)
                .setRemote(lastSentIndex, packetId, timestamp)
                .withSequence(timerVal);
        Message message = builder.send();
        // send() can yield null, and then nothing is logged.
        if (message != null) {
            core.getEventLogger().logMessageReceived(message);
        }
    }

    public void clearReadState(long id) {
        readReceipts.clearMessage(id);
    }

    // Queue a message to be marked read with the next batch.
    public void throttle(long id) {
        // The id is marked read with the next batch that queueListener receives.
        throttler.track(id);
    }

    public boolean isThrottled(long id) {
        return throttler.isTracked(id);
    }

    // Mark the messages of a chat, or the given messages, as read.
    private void markMessagesRead(final Long chatId, final Collection<Long> throttledIds) {
        // At least one argument must be non-null; when both are given, chatId wins and the ids are
        // ignored.
        Preconditions.checkArgument((chatId != null) || (throttledIds != null));
        core.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MessageStore store = core.getMessageStore();
                Collection<Message> result = (chatId != null)
                    ? store.markChatRead(chatId)
                    : store.markMessagesRead(Preconditions.checkNotNull(throttledIds));
                // A null result skips the events, counter resets and receipts entirely.
                if (result != null) {
                // All messages in one pass get the same change time.
                long now = System.currentTimeMillis();
                for (Message m : result) {
                    m.readStatus = "in_read";
                    m.lastChangedTime = now;
                    // This event also reaches onEvent(MessageRequestC), which hands timed messages
                    // to the cleaner.
                    MainThread.postEvent(new MessageRequestC(m));
                    // Read, the chat's new messages no longer count on the favorites list.
                    core.getChatLoader().resetNewMessageCount(m.chatId);
                }

                    // Receipts go out once per call, after every message has been updated in
                    // memory.
                    sendReadReceipts(result);
                }
            }
        });
    }

    // Mark all messages in a chat as read.
    public void markRead(long id) {
        markMessagesRead(id, null);
    }

    // Queue a task for the delivery ids of the given messages.
    private void sendReadReceipts(Collection<Message> availableMessages) {
        MainThread.assertNotMainThread();
        // Collect the delivery ids
        List<String> deliveryIds= new ArrayList<>();
        for (Message msg : availableMessages) {
            // Messages without a delivery id are skipped; the task is still queued when none
            // remain.
            if (msg.deliveryId != null) {
                deliveryIds.add(msg.deliveryId);
            }
        }
        String jobKey = JobKeys.networkKey();
        DeleteMessagesTask deleteTask = new DeleteMessagesTask(deliveryIds);
        core.getJobManager().addJob(jobKey, deleteTask);
    }

    // Get the job key for the given chat: the contact's key or the group's key.
    public String getChatKey(Chat c) {
        String key;
        // A contact chat takes precedence when both ids are set. A missing contact record or a
        // group without a key fails the precondition, and a chat with neither id is rejected.
        if (c.userId != null) {
            User contact = core.getUserDao().findById(c.userId);
            Preconditions.checkNotNull(contact);
            key = JobKeys.contactKey(contact.jid);
        } else if (c.groupId != null) {
            key = JobKeys.groupKey(Preconditions.checkNotNull(c.key));
        } else {
            throw new IllegalArgumentException("invalid chat");
        }
        return key;
    }

    // Get the job key for the chat with the given id.
    public String getChatKeyById(long mid) {
        MainThread.assertNotMainThread();
        // A chat id with no stored chat fails the precondition instead of returning null.
        Chat chat = Preconditions.checkNotNull(core.getChatDao().findById(mid));
        return getChatKey(chat);
    }

    // Delete a message locally.
    public void removeMessage(Message toDelete) {
        MainThread.assertNotMainThread();
        // Attachment handling and both events follow only when the store reports the row deleted.
        if (core.getMessageStore().deleteEntity(toDelete)) {
            AttachmentHandler handler = new AttachmentHandler();
            toDelete.getContent().accept(handler);
            // TypingRequest is posted on the event bus from the calling thread, while
            // PresenceRequest goes through the main thread.
            core.getEventBus().post(new TypingRequest(toDelete));
            MainThread.postEvent(new PresenceRequest(toDelete));
        }
    }

    // Send a message that refers to an outgoing message by its delivery id.
    public void editMessage(Message oldMessage) {
        MainThread.assertNotMainThread();
        // Only the sender's own messages that already have a delivery id can be referred to.
        Preconditions.checkState(oldMessage.isOwn());
        Preconditions.checkState(oldMessage.deliveryId != null);
        PacketId packetId = new PacketId(oldMessage.deliveryId);
        // The reference message is built synchronously and sent directly as a SendMessagesTask,
        // bypassing PendingQueue.
        Message newMessage = new MessageBuilder(oldMessage.chatId, packetId).setFlagged().build();
        String key = getChatKeyById(oldMessage.chatId);
        SendMessagesTask task = new SendMessagesTask(newMessage.id);
        core.getJobManager().addJob(key, task);
    }

    private void handleAck(DeleteMessagePacket event) {
        MainThread.assertNotMainThread();
        User peer = event.getPeer();
        String packetId = event.getId();
        Message deletedMessage = core.getMessageStore().getByDeliveryId(packetId);
        // Only process if the message still exists
        if (deletedMessage != null) {
            // Only accept the request from the message's own contact
            User contact = core.getUserDao().findById(deletedMessage.authorId);
            // The author's user record must exist, and its jid must equal the sender's jid;
            // anything else is ignored.
            if (Preconditions.checkNotNull(contact).jid.equals(peer.jid)) {
                if (!deletedMessage.isOwn()) {
                    // An incoming message keeps its row with MessageDeleted as content, while an
                    // own message is removed through removeMessage.
                    new MessageUpdater(deletedMessage)
                            .setData(new MessageDeleted())
                            .commit();
                } else {
                    removeMessage(deletedMessage);
                }
            }
        }
    }

    public bolts.Task<Void> cancelAll() {
        return Tasks.runCallable(core.getExecutor(), new Callable<Void>() {
            public Void call() throws Exception {
                // Runs on the core executor and clears every message the cleaner holds.
                readReceipts.clearAll();
                return null;
            }
        });
    }

    public bolts.Task<Void> clearReadStateAsync(final long order) {
        return Tasks.runCallableOnMain(core.getExecutor(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                clearReadState(order);
                return null;
            }
        });
    }

    /**
     * Helper class used to determine whether to send an in-app notification for file attachments.
     */
    private static class DeliveryChecker extends ResultVisitor<Boolean> {
        @Override
        protected Boolean visitOther(com.sellerio.lib.message2.Message other) {
            return false;
        }

        @Override
        protected Boolean visitFileDefault(FileAttachment event) {
            return true;
        }
    }
}
