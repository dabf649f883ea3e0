/*
 * Delivers a member's pending messages over a secure session. execute loads the ChatMember and its
 * session; trySend then starts a handshake when the session is INACTIVE or, when ACTIVE, reads up
 * to 10 messages between the member's lastSentIndex and targetSentIndex and passes them through
 * sendBatch, transmit and sendPayloads. Per-member and per-conversation locks from LockRegistry
 * guard these steps. The task registers on the event bus in execute and unregisters in onComplete,
 * so onEvent can react to changes of its own session. Encrypted texts are stored per member so a
 * retry after a communication error can resend the same ciphertext.
 */
package com.sellerio.lib.task;

import android.support.v4.util.LongSparseArray;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.SessionMessage;
import com.sellerio.lib.error.SyncException;
import com.sellerio.lib.message.MessageUpdater;
import com.sellerio.lib.model.TripleRequest;
import com.sellerio.lib.packet.Packet;
import com.sellerio.lib.session.SecureSession;
import com.sellerio.lib.session.SessionState;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.sdk.backend.MemberText;
import com.sellerio.sdk.backend.OutgoingMessageData;
import com.sellerio.sdk.backend.exception.CommunicationException;
import com.sellerio.sdk.backend.exception.RequestException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class MessageDeliveryTask extends BaseJob {
    private final long memberId;
    /**
     * chatMember and session are set once in execute and read by the later steps, which check them
     * with checkState.
     */
    private ChatMember chatMember;
    private SecureSession session;

    public MessageDeliveryTask(long memberId) {
        this.memberId = memberId;
    }

    @Override
    public <TResult> TResult accept(JobVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

    public long getMemberId() {
        return memberId;
    }

    @Override
    protected final void execute() {
        // The steps below take locks and make synchronous send calls, so this must run off the
        // main thread.
        MainThread.assertNotMainThread();

        CoreManager core = CoreManager.getInstance();
        // Registered before trySend, so an event posted during the handshake already reaches
        // onEvent.
        core.getEventBus().register(this);

        this.chatMember = core.getChatMemberDao().findById(memberId);
        if (chatMember != null) {
            this.session = core.getSecureSessions().getOrCreateSession(chatMember.guid);
            trySend();
        } else {
            // No member row means nothing can be sent; the job retries with the flag false.
            completeWithRetry(false);
        }
    }

    private void trySend() {
        Preconditions.checkState(session != null);

        // States other than ACTIVE and INACTIVE do nothing here and leave the job waiting for
        // onEvent.
        SessionState state = session.getState();

        if (state == SessionState.ACTIVE) {
            CoreManager core = CoreManager.getInstance();
            LockRegistry locker = core.getLockRegistry();

            // SendMessagesTask takes the same member lock, so the two never read and advance one
            // member's indexes at the same time.
            ReentrantLock lock = locker.getMemberLock(memberId);
            lock.lock();

            try {
                // Re-read under the lock because the row loaded in execute may be stale; both
                // indexes must be set to define a range to send.
                ChatMember user = core.getChatMemberDao().findById(memberId);
                if (user == null || user.lastSentIndex == null || user.targetSentIndex == null) {
                    completeWithRetry(false);
                    return;
                }

                // At most ten messages per run: a range holding 25 messages yields ten, and the
                // rest are left for a later run after lastSentIndex has moved.
                List<Message> conversation = core.getMessageStore().getMessagesBetween(user.chatId, user.lastSentIndex, user.targetSentIndex, 10);
                sendBatch(conversation);
            } catch (RuntimeException e) {
                // Any runtime failure while reading or sending is logged and becomes a retry with
                // the flag false; the finally block releases the member lock either way.
                e.printStackTrace();
                completeWithRetry(false);
            } finally {
                lock.unlock();
            }
        } else if (state == SessionState.INACTIVE) {
            try {
                // Starting a handshake does not complete the job; completion comes through onEvent
                // once the session reports its new state.
                session.startHandshake();
            } catch (SecureSession.SessionException e) {
                // A closed session ends in a retry; otherwise trySend re-reads the state and tries
                // again.
                if (session.isClosed()) {
                    completeWithRetry(false);
                } else {
                    trySend();
                }
            }
        }
    }

    private void sendBatch(List<Message> messages) {
        Preconditions.checkState(chatMember != null);
        Preconditions.checkState(session != null);

        // An empty range means the member is caught up, so the job completes without sending.
        if (messages.isEmpty()) {
            completeSafely();
            return;
        }

        List<Long> toSync = new ArrayList<>();
        for (Message m : messages) {
            // Only messages without a deliveryId are looked up again, since the store may hold an
            // id for them by now.
            if (m.deliveryId == null) {
                toSync.add(m.id);
            }
        }

        if (!toSync.isEmpty()) {
            CoreManager core = CoreManager.getInstance();

            // The conversation lock is held while delivery ids are refreshed and the batch is
            // sent, so the ids read match what is transmitted.
            ReentrantLock lock = core.getLockRegistry().getConversationLock(chatMember.chatId);
            lock.lock();

            try {
                LongSparseArray<String> references = core.getMessageStore().getDeliveryIdsById(toSync);
                for (Message m : messages) {
                    // Falls back to the message's current deliveryId when the store returns none
                    // for that id.
                    m.deliveryId = references.get(m.id, m.deliveryId);
                }

                transmit(messages);
            } finally {
                lock.unlock();
            }
        } else {
            transmit(messages);
        }
    }

    private void transmit(List<Message> messages) {
        List<String> sentReferences;

        try {
            sentReferences = sendPayloads(messages);
        } catch (SyncException e) {
            // A SyncException ends transmit without any completion call.
            return;
        } catch (SecureSession.SessionException e) {
            // A session error during encryption sends control back to trySend, which re-checks the
            // session state.
            trySend();
            return;
        } catch (RequestException e) {
            boolean communication = (e instanceof CommunicationException);
            // Only non-communication errors mark messages delivery_failed, and markFailed skips
            // any message that already has a deliveryId.
            if (!communication) {
                for (Message m : messages) {
                    markFailed(m);
                }
            }

            completeWithRetry(communication);
            return;
        }

        // lastSentIndex and message statuses are updated only after the whole batch was accepted.
        markSent(messages, sentReferences);
        completeImmediately(true);
    }

    private List<String> sendPayloads(List<Message> batch)
            throws RequestException, SecureSession.SessionException, SyncException {
        Preconditions.checkState(this.session != null);
        Preconditions.checkState(this.chatMember != null);

        // Maps message id to the ciphertext stored for this member, decoded from each message's
        // ciphertexts field.
        Map<Long, SessionMessage> sent = new HashMap<>();
        for (Message message : batch) {
            if (message.ciphertexts != null) {
                List<SessionMessage> sessionMessages = Message.decodeSessionMessages(message.ciphertexts);

                SessionMessage sessionMessage = SessionMessage.findByMemberId(sessionMessages, memberId);
                if (sessionMessage != null) {
                    sent.put(message.id, sessionMessage);
                }
            }
        }

        int messageCount = batch.size();

        List<OutgoingMessageData> data = new ArrayList<>(messageCount);

        String id = session.getKeyId();
        for (Message message : batch) {
            String encoding = null;

            SessionMessage sessionMessage = sent.get(message.id);
            if (sessionMessage != null) {
                // A stored text is reused only when it was encrypted under the session's current
                // key id; with a stored sessionId of k1 and getKeyId returning k2, the packet is
                // encrypted afresh.
                if (id.equals(sessionMessage.sessionId)) {
                    encoding = sessionMessage.text;
                }
            }

            if (encoding == null) {
                Packet packet = (Packet) message.getContent().accept(new RequestMapper(message));

                encoding = session.encrypt(packet).getContent();
            }

            List<MemberText> content = Collections.singletonList(new MemberText(chatMember.guid, encoding));
            // One entry per message, addressed to this member's guid only and carrying the
            // message's deliveryId.
            data.add(new OutgoingMessageData(chatMember.chatKey, content, message.deliveryId));
        }

        try {
            CoreManager core = CoreManager.getInstance();
            List<String> references = core.getChatManager().sendMessages(data);
            // After a successful send the reused entries get their messageId, lose sessionId and
            // text, and are written back, so those stored ciphertexts are not reused again.
            if (!sent.isEmpty()) {
                for (Map.Entry<Long, SessionMessage> item : sent.entrySet()) {
                    SessionMessage sessionMessage = item.getValue();
                    sessionMessage.messageId = item.getKey();

                    sessionMessage.sessionId = null;
                    sessionMessage.text = null;
                }

                core.getMessageStore().updateCiphertexts(sent.values());
            }
            return references;
        } catch (CommunicationException e) {
            // keep the encrypted texts so that a retry can reuse them
            List<SessionMessage> recent = new ArrayList<>();

            // data was built in batch order, so index i pairs each message with the text just sent
            // for it.
            for (int i = 0; i < batch.size(); ++i) {
                Message m = batch.get(i);

                OutgoingMessageData d = data.get(i);

                MemberText mt = d.getContent().iterator().next();
                String text = mt.getMessageText();

                SessionMessage sessionMessage = sent.get(m.id);
                // A new entry is stored only when nothing matching this member, key id and text is
                // already saved, so unchanged entries are not rewritten.
                if (sessionMessage == null || sessionMessage.memberId != memberId
                        || !sessionMessage.sessionId.equals(id)
                        || !sessionMessage.text.equals(text)) {
                    sessionMessage = new SessionMessage();
                    sessionMessage.messageId = m.id;
                    sessionMessage.memberId = memberId;
                    sessionMessage.sessionId = id;
                    sessionMessage.text = text;

                    recent.add(sessionMessage);
                }
            }

            if (!recent.isEmpty()) {
                CoreManager.getInstance().getMessageStore().updateCiphertexts(recent);
            }

            // Rethrown so transmit retries with the communication flag true.
            throw e;
        }
    }

    private void markSent(List<Message> messages, List<String> sentReferences) {
        int messageCount = messages.size();
        Preconditions.checkArgument(messageCount > 0);
        // Each message needs a reference at the same index in sentReferences.
        Preconditions.checkArgument(sentReferences.size() == messageCount);

        Message last = messages.get(messageCount - 1);

        // The last message's sentIndex becomes the member's lastSentIndex, moving the start of the
        // range for the next run.
        CoreManager.getInstance().getChatMemberDao().updateLastSentIndex(memberId, last.sentIndex);

        for (int i = 0; i < messageCount; ++i) {
            Message m = messages.get(i);
            // Messages that already had a deliveryId keep their id and status.
            if (m.deliveryId == null) {
                String reference = sentReferences.get(i);

                new MessageUpdater(m).setDeliveryId(reference)
                        .setStatus("sent").commit();
            }
        }
    }

    private void markFailed(Message m) {
        if (Preconditions.checkNotNull(m).deliveryId == null) {
            new MessageUpdater(m).setStatus("delivery_failed").commit();
        }
    }

    @Override
    protected void onComplete() {
        CoreManager core = CoreManager.getInstance();
        core.getEventBus().unregister(this);
    }

    @Subscribe
    public void onEvent(final TripleRequest request) {
        SecureSession session = request.first();
        // Events for other sessions, and any event after cancellation, are ignored.
        if (isCancelled() || this.session != session) {
            return;
        }

        if (session.isClosed()) {
            // A closed session completes the job with postComplete(false).
            postComplete(false);
            return;
        }

        SessionState state = session.getState();
        // ACTIVE or INACTIVE schedules completion with true; any other state leaves the job
        // running.
        if (state == SessionState.ACTIVE || state == SessionState.INACTIVE) {
            scheduleComplete(true);
        }
    }
}
