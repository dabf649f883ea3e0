/*
 * Sends one stored message to the members of its chat in a single request. execute loads the
 * message with its chat and recipient items and maps the content to a Packet. submitMessages keeps
 * members whose job key is available and who have a session, locks them, keeps only those with
 * ACTIVE sessions and hands them to sendBatch. sendBatch encrypts per member, reusing stored
 * ciphertexts under the current key, and sends. execute then stores the chat's new sentIndex,
 * updates the message's delivery state and queues a MessageDeliveryTask for each member not
 * reached. On a communication error the per-member ciphertexts are saved in the message so a retry
 * can resend them unchanged.
 */
package com.sellerio.lib.task;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.ChatManager.UserNotFoundException;
import com.sellerio.lib.data.model.Batch;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.SessionMessage;
import com.sellerio.lib.error.SyncException;
import com.sellerio.lib.message.MessageUpdater;
import com.sellerio.lib.packet.Packet;
import com.sellerio.lib.session.SecureSession;
import com.sellerio.lib.session.SessionState;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.Converter;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.sdk.backend.MemberText;
import com.sellerio.sdk.backend.OutgoingMessageData;
import com.sellerio.sdk.backend.exception.CommunicationException;
import com.sellerio.sdk.backend.exception.RequestException;
import com.sellerio.sdk.backend.exception.StatusException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SendMessagesTask extends BaseJob {
    private final long messageId;

    public SendMessagesTask(final long messageId) {
        this.messageId = messageId;
    }

    @Override
    public <TResult> TResult accept(JobVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

    public long getMessageId() {
        return messageId;
    }

    @Override
    protected void execute() {
        CoreManager core = CoreManager.getInstance();
        Batch batch = core.getMessageStore().getSendInfo(messageId);

        Message message = batch.message;
        // No message for this id: retry with the flag false.
        if (message == null) {
            completeWithRetry(false);
            return;
        }

        Chat chat = Preconditions.checkNotNull(batch.chat);

        List<SessionMessage> sessionMessages = null;
        if (message.ciphertexts != null) {
            // Per-member ciphertexts saved by an earlier failed attempt, if any.
            sessionMessages = Message.decodeSessionMessages(message.ciphertexts);
        }

        Packet packet = (Packet) message.getContent().accept(new RequestMapper(message));
        // Carries any deliveryId from an earlier attempt; sendBatch overwrites it with the id the
        // send returns.
        packet.setDeliveryId(message.deliveryId);

        SendResult result;
        try {
            result = submitMessages(packet, chat, batch.items, sessionMessages);
        } catch (SyncException e) {
            return;
        } catch (RequestException | UserNotFoundException e) {
            // Cancellation suppresses all failure handling, including status updates.
            if (isCancelled()) {
                return;
            }

            boolean communication = (e instanceof CommunicationException);
            if (!communication) {
                markDeliveryFailed(message);
            }

            if (e instanceof StatusException) {
                StatusException svc_e = (StatusException) e;
                // NOT_FOUND clears the stored key of a one-to-one chat (userId set) or sets the
                // group flag of a group chat; other statuses only retry.
                if (svc_e.getStatus() == StatusException.Status.NOT_FOUND) {
                    if (chat.userId != null) {
                        core.getOtrStatusManager().updateKey(chat.id, null);
                    } else if (chat.groupId != null) {
                        core.getOtrStatusManager().setGroupFlag(chat.groupId, true);
                    }
                }
            }

            completeWithRetry(communication);
            return;
        }

        if (isCancelled()) {
            return;
        }

        // submitMessages returns the chat's previous sentIndex plus one, e.g. 41 becomes 42.
        chat.sentIndex = result.getSentIndex();
        core.getChatDao().updateColumns(chat, new String[]{"sent_index"});

        Collection<Batch.Item> items = result.getItems();
        // The user ids of all items are passed, including members not reached; updateDeliveryState
        // removes the current user's id from this set.
        updateDeliveryState(message, packet, CollectionUtils.mapToSet(items, new Converter<Batch.Item, Long>() {
            @Override
            public Long convert(Batch.Item input) {
                return input.userId;
            }
        }), chat.sentIndex);

        JobManager jm = core.getJobManager();
        for (Batch.Item item : items) {
            // Each member not reached gets a MessageDeliveryTask under its member key unless two
            // are already queued there: a count of 1 adds one, a count of 2 adds none.
            if (!result.getSentMemberIds().contains(item.memberId)) {
                String key = JobKeys.chatMemberKey(item.memberId);
                if (jm.countJobs(key, MessageDeliveryTask.class) < 2) {
                    jm.addJob(key, new MessageDeliveryTask(item.memberId));
                }
            }
        }

        completeSafely();
    }

    private SendResult submitMessages(Packet packet, Chat chat, Collection<Batch.Item> items, List<SessionMessage> sessionMessages)
            throws RequestException, SyncException, UserNotFoundException {
        CoreManager core = CoreManager.getInstance();

        // A one-to-one chat without a key is resolved first, and the returned chat is used for the
        // rest of this method.
        if (chat.userId != null && chat.key == null) {
            chat = core.getChatManager().resolveChat(chat, null);
        }

        final String chatKey = Preconditions.checkNotNull(chat.key);

        // With no stored items, the recipients are all members found under the chat key.
        if (items == null || items.isEmpty()) {
            Collection<ChatMember> members = core.getChatMemberDao().findByChatKey(chatKey);

            List<Batch.Item> new_items = new ArrayList<>();
            for (ChatMember m : members) {
                new_items.add(new Batch.Item(m.userId, m.id, m.guid));
            }
            items = new_items;
        }

        // Stored ciphertexts keyed by member id; nullToEmpty turns a missing list into an empty
        // map.
        final Map<Long, SessionMessage> itemToMessageMap = CollectionUtils.toMap(CollectionUtils.nullToEmpty(sessionMessages),
                new CollectionUtils.IdentityKeyMapper<SessionMessage, Long>() {
                    @Override
                    public Long getKey(SessionMessage value) {
                        return value.memberId;
                    }
                });

        int itemCount = items.size();
        List<PendingMessage> pendingMessages = new ArrayList<>(itemCount);

        for (Batch.Item item : items) {
            String key = JobKeys.chatMemberKey(item.memberId);
            // Members whose job key is not available are skipped, as are members with no session.
            if (!core.getJobManager().isAvailable(key)) {
                continue;
            }

            SecureSession session = core.getSecureSessions().getSession(item.guid);
            if (session == null) {
                continue;
            }

            SessionMessage sessionMessage = itemToMessageMap.get(item.memberId);
            pendingMessages.add(new PendingMessage(session, item, sessionMessage));
        }

        LockRegistry locker = core.getLockRegistry();
        for (PendingMessage pm : pendingMessages) {
            // Every candidate's member lock is taken before any state is read; locks of non-ACTIVE
            // members are released right away and the finally block releases those kept.
            locker.getMemberLock(pm.getMemberId()).lock();
        }

        List<PendingMessage> activeMessages = new ArrayList<>();
        for (PendingMessage pm : pendingMessages) {
            SessionState state = pm.getSession().getState();

            if (state == SessionState.ACTIVE) {
                activeMessages.add(pm);
            } else {
                locker.getMemberLock(pm.getMemberId()).unlock();
            }
        }

        try {
            Set<Long> sentMemberIds;
            if (!activeMessages.isEmpty()) {
                sentMemberIds = sendBatch(chat, packet, activeMessages);
            } else {
                sentMemberIds = Collections.emptySet();
            }

            // The new index is stored only for the members actually sent to; the others keep their
            // old index.
            long sentIndex = chat.sentIndex + 1;
            core.getChatMemberDao().updateSentIndexes(chat.id, sentIndex, sentMemberIds);
            return new SendResult(chatKey, items, sentMemberIds, sentIndex);
        } finally {
            for (PendingMessage pm : activeMessages) {
                locker.getMemberLock(pm.getMemberId()).unlock();
            }
        }
    }

    private Set<Long> sendBatch(Chat chat, Packet packet, List<PendingMessage> pendingMessages) throws RequestException, SyncException {
        List<PendingMessage> sentMessages = new ArrayList<>(pendingMessages.size());

        // nothingToDelete stays true only if no member had a stored ciphertext; shouldSave turns
        // true once any text is freshly encrypted.
        boolean nothingToDelete = true;
        boolean shouldSave = false;

        for (PendingMessage pm : pendingMessages) {
            SecureSession session = pm.getSession();

            try {
                String id = session.getKeyId();
                SessionMessage sessionMessage = pm.getSessionMessage();
                if (sessionMessage != null) {
                    nothingToDelete = false;

                    // A ciphertext under the current key id is reused as is; one under another key
                    // falls through to re-encryption.
                    if (id.equals(sessionMessage.sessionId)) {
                        sentMessages.add(pm);
                        continue;
                    }
                }
            } catch (SecureSession.SessionException e) {
                // A member whose key id cannot be read is left out of the send.
                e.printStackTrace();
                continue;
            }

            try {
                SessionMessage sessionMessage = new SessionMessage();
                sessionMessage.messageId = messageId;
                sessionMessage.memberId = pm.getMemberId();

                String id = session.getKeyId();
                sessionMessage.sessionId = id;

                sessionMessage.text = session.encrypt(packet).getContent();
                pm.setSessionMessage(sessionMessage);

                sentMessages.add(pm);

                shouldSave = true;
            } catch (SecureSession.SessionException e) {
                // An encryption failure drops only this member.
                e.printStackTrace();
            }
        }

        // Cancellation after encryption aborts with a SyncException, on which execute returns
        // without completing.
        if (isCancelled()) {
            throw new SyncException();
        }

        // One MemberText per member, addressed by the session's peer id; each entry in
        // sentMessages holds a session message by now.
        List<MemberText> textList = CollectionUtils.map(sentMessages, new Converter<PendingMessage, MemberText>() {
            @Override
            public MemberText convert(PendingMessage input) {
                String peerId = input.getSession().getPeerId();
                SessionMessage sessionMessage = input.requireSessionMessage();
                return new MemberText(peerId, sessionMessage.text);
            }
        });

        final String chatKey = Preconditions.checkNotNull(chat.key);

        // A single request for all members, with no deliveryId; the id it returns is stored on the
        // packet.
        OutgoingMessageData data = new OutgoingMessageData(chatKey, textList, null);
        CoreManager core = CoreManager.getInstance();

        try {
            packet.setDeliveryId(core.getChatManager().sendMessage(data));
        } catch (CommunicationException e) {
            // keep the encrypted texts so that a retry can reuse them
            if (shouldSave) {
                // Saved only when some text was freshly encrypted; reused and new texts are
                // written together as the message's ciphertext.
                Collection<SessionMessage> sessionMessages = PendingMessage.sessionMessagesOf(sentMessages);
                String encoded = Message.encodeSessionMessages(sessionMessages);
                core.getMessageStore().updateCiphertext(messageId, encoded);
            }

            throw e;
        }

        // After success any saved ciphertexts are cleared, so a later send encrypts anew.
        if (!nothingToDelete) {
            core.getMessageStore().updateCiphertext(messageId, (String) null);
        }

        // The member ids reached are returned to submitMessages.
        return CollectionUtils.mapToSet(sentMessages, new Converter<PendingMessage, Long>() {
            @Override
            public Long convert(PendingMessage input) {
                return input.getMemberId();
            }
        });
    }

    /**
     * Sets the sentIndex, and the deliveryId when one came back, then removes the current user
     * from the recipient ids. If no other recipient remains, e.g. a chat holding only the current
     * user, the message becomes delivered and out_read; otherwise it becomes sent only if a
     * deliveryId exists.
     */
    private void updateDeliveryState(Message m, Packet p, Collection<Long> sentMemberIds, long sentIndex) {
        MessageUpdater updater = new MessageUpdater(m);
        updater.setSentIndex(sentIndex);

        String deliveryId = p.getDeliveryId();
        if (deliveryId != null) {
            updater.setDeliveryId(deliveryId);
        }

        long memberId = CoreManager.getInstance().requireSession().getUserId();
        sentMemberIds.remove(memberId);

        if (sentMemberIds.isEmpty()) {
            updater.setStatus("delivered");
            updater.setReadStatus("out_read");
        } else if (deliveryId != null) {
            updater.setStatus("sent");
        }

        updater.commit();
    }

    private void markDeliveryFailed(Message m) {
        // A message that already has a deliveryId keeps its status.
        if (m.deliveryId == null) {
            new MessageUpdater(m).setStatus("delivery_failed").commit();
        }
    }

    /**
     * Pairs a member's session and batch item with the ciphertext to send; sendBatch fills
     * sessionMessage when none can be reused.
     */
    private static class PendingMessage {
        private final SecureSession session;
        private final Batch.Item item;

        private SessionMessage sessionMessage;

        public PendingMessage(SecureSession session, Batch.Item item, SessionMessage sessionMessage) {
            this.session = Preconditions.checkNotNull(session);
            this.item = Preconditions.checkNotNull(item);
            this.sessionMessage = sessionMessage;
        }

        public SecureSession getSession() {
            return session;
        }

        public long getMemberId() {
            return item.memberId;
        }

        public SessionMessage getSessionMessage() {
            return sessionMessage;
        }

        /**
         * Used once sendBatch has assigned a text to every member being sent to.
         */
        public SessionMessage requireSessionMessage() {
            return Preconditions.checkNotNull(sessionMessage);
        }

        public void setSessionMessage(SessionMessage sessionMessage) {
            this.sessionMessage = sessionMessage;
        }

        public static Collection<SessionMessage> sessionMessagesOf(Collection<PendingMessage> pendings) {
            return CollectionUtils.map(pendings, new Converter<PendingMessage, SessionMessage>() {
                @Override
                public SessionMessage convert(PendingMessage input) {
                    return input.getSessionMessage();
                }
            });
        }
    }

    /**
     * Carries the recipients, the member ids reached and the new sentIndex from submitMessages
     * back to execute.
     */
    private static class SendResult {
        private final String chatKey;
        private final Collection<Batch.Item> items;
        private final Set<Long> sentMemberIds;
        private final long sentIndex;

        SendResult(String chatKey, Collection<Batch.Item> items,
                          Set<Long> sentMemberIds, long sentIndex) {
            this.chatKey = Preconditions.checkNotNull(chatKey);
            this.items = Preconditions.checkNotNull(items);
            this.sentMemberIds = Preconditions.checkNotNull(sentMemberIds);
            this.sentIndex = sentIndex;
        }

        public Collection<Batch.Item> getItems() {
            return items;
        }

        public Set<Long> getSentMemberIds() {
            return sentMemberIds;
        }

        public long getSentIndex() {
            return sentIndex;
        }
    }
}
