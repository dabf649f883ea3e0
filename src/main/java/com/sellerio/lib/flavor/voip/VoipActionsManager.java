/*
 * Carries the call-signalling handshake over encrypted chat messages and reports each outcome to a
 * CallEventListener. For outgoing calls, startCall loads the peer chat's members off-thread and
 * sends an encrypted VoipRequestPacket to members whose secure session is active. It parks the
 * other members in pendingCalls until a session-state event reports them active. Incoming requests
 * are declined as busy, accepted, or queued until the manager reports calls supported. Accept and
 * decline packets advance a call that is waiting for acceptance. Bolts continuations and event-bus
 * handlers both read and change the maps and the queue.
 */
package com.sellerio.lib.flavor.voip;

import android.util.Log;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.eventbus.ThreadMode;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.flavor.voip.call.CallListener;
import com.sellerio.lib.flavor.voip.call.IncomingCall;
import com.sellerio.lib.model.EmptyRecordF;
import com.sellerio.lib.model.KeyHolderRequest;
import com.sellerio.lib.model.TripleRequest;
import com.sellerio.lib.packet.Packet;
import com.sellerio.lib.packet.UnreadablePacket;
import com.sellerio.lib.packet.VoipActionPacket;
import com.sellerio.lib.packet.VoipRequestPacket;
import com.sellerio.lib.packet.codec.PacketCodec;
import com.sellerio.lib.session.SecureSession;
import com.sellerio.lib.session.SessionState;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.Converter;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.Tasks;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class VoipActionsManager {

    /**
     * Each method reports one signalling outcome. callPacket carries the encrypted data of the
     * request packet involved.
     */
    interface CallEventListener {
        void notifyIncomingAccepted(String uid, byte[] callPacket);

        void notifyIncomingRinging(String uid);

        void notifyCallRequested(Call2 callInfo, byte[] callPacket);

        void notifyBusy(String uid);

        void notifyCallAccepted(Call2 call);

        void notifyCallFailed(Call2 callInfo);

        void notifyCallEnded(Call2 call, CallEndReason reason);

        void notifyNoContacts(Call2 callInfo);
    }

    private final VoipManager manager;
    /**
     * Keyed by the peer id of a session that is not yet active. Each peer holds one waiting call,
     * and a later startCall for the same peer replaces it.
     */
    private final Map<String, WaitingCall> pendingCalls = new ConcurrentHashMap<>();
    /**
     * Keyed by the id returned from sendTextMessage. UnreadablePacket ids are matched against it
     * to find the call they answer.
     */
    private final Map<String, Call2> activeCalls = new ConcurrentHashMap<>();
    /**
     * Filled by handleCallRequest while calls are not supported, drained by the CallListener event
     * and emptied by the EmptyRecordF event.
     */
    private final List<QueuedCallRequest> queuedRequests = new ArrayList<>();

    private final CallEventListener listener;

    public VoipActionsManager(VoipManager manager, EventBus eventBus, CallEventListener listener) {
        this.manager = Preconditions.checkNotNull(manager);
        this.listener = Preconditions.checkNotNull(listener);
        // Registration is the last step, after both final fields are assigned, so handlers never
        // see them unset.
        eventBus.register(this);
    }

    public int queuedCount() {
        return queuedRequests.size();
    }

    public void startCall(Call2 call) {
        loadContacts(call.getPeer().getUri())
                .continueWith(new Continuation<Collection<CallParticipant>, Void>() {
                    @Override
                    public Void then(Task<Collection<CallParticipant>> task) throws Exception {
                        // A failed or cancelled load reports notifyCallFailed. This includes a
                        // missing chat, which makes loadContacts throw.
                        if (task.isFaulted() || task.isCancelled()) {
                            listener.notifyCallFailed(call);
                            return null;
                        }
                        Collection<CallParticipant> contacts = task.getResult();

                        // A chat without a key yields no participants. In that case nothing is
                        // sent and notifyNoContacts is called.
                        if (contacts.isEmpty()) {
                            listener.notifyNoContacts(call);
                            return null;
                        }

                        Collection<ChatMember> activeContacts = new ArrayList<>();

                        for (CallParticipant p : contacts) {
                            SecureSession account = p.getAccount();
                            ChatMember contact = p.getContact();

                            // ACTIVE sessions get the request immediately. Any other state parks
                            // the call under the peer id, and an INACTIVE session also starts a
                            // handshake, whose failure is only printed.
                            if (account.getState() == SessionState.ACTIVE) {
                                activeContacts.add(contact);
                                sendCallRequest(contact, call);
                                continue;
                            }

                            String uid = account.getPeerId();
                            WaitingCall pendingCall = new WaitingCall(contact, call);
                            pendingCalls.put(uid, pendingCall);

                            if (account.getState() == SessionState.INACTIVE) {
                                try {
                                    account.startHandshake();
                                } catch (SecureSession.SessionException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // notifyNoContacts fires when no member was active at this moment, even if
                        // parked members later receive the request through onEvent(TripleRequest).
                        if (activeContacts.isEmpty()) {
                            listener.notifyNoContacts(call);
                        }

                        return null;
                    }
                });
    }

    private void sendCallRequest(final ChatMember contact, final Call2 call) {
        Log.i("SF voip", "VoipActionsManager.sendCallRequestImpl to: " + call.getPeer().getUri() + ", callId: " + call.getCallId());

        try {
            // The session for the member must exist. A SessionException is logged and reported
            // through notifyCallFailed.
            SecureSession account = Preconditions.checkNotNull(CoreManager.getInstance().getSecureSessions().getSession(contact.guid));
            final VoipRequestPacket packet = new VoipRequestPacket();
            // This same packet object is read again in the callback through getEncryptedData, so
            // it must not be replaced between encrypting and sending.
            String data = account.encrypt(packet).getContent();

            CoreManager.getInstance().getChatManager()
                    .sendTextMessage(contact.chatKey, contact.guid, data)
                    .continueWith(new Continuation<String, Void>() {
                        @Override
                        public Void then(Task<String> task) throws Exception {
                            // A faulted send reports failure, and a cancelled send reports
                            // nothing. Success records the call under the returned id before
                            // notifyCallRequested.
                            if (task.isFaulted()) {
                                listener.notifyCallFailed(call);
                            } else if (!task.isCancelled()) {
                                String callId = task.getResult();
                                activeCalls.put(callId, call);
                                byte[] encoded = packet.getEncryptedData();
                                listener.notifyCallRequested(call, encoded);
                            }
                            return null;
                        }
                    });
        } catch (SecureSession.SessionException ex) {
            ex.printStackTrace();
            listener.notifyCallFailed(call);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TripleRequest event) {
        // When a session (first) becomes ACTIVE (second), the waiting call for its peer id is
        // removed and its request sent. Removing before sending means each parked call is sent at
        // most once.
        if (event.second() == SessionState.ACTIVE) {
            String user = event.first().getPeerId();

            WaitingCall waitingCall = pendingCalls.remove(user);
            if (waitingCall != null) {
                sendCallRequest(waitingCall.getContact(), waitingCall.getCall());
            }
        }
    }

    @Subscribe
    public void onEvent(CallListener event) {
        // Requests stay queued while isCallSupported is false and are drained together once it is
        // true.
        if (!manager.isCallSupported()) {
            return;
        }
        // Copying and clearing before the loop lets handleCallRequest append to queuedRequests
        // without disturbing the iteration. A request can be queued again if support is lost
        // partway through the drain.
        List<QueuedCallRequest> requests = new ArrayList<>(queuedRequests);
        queuedRequests.clear();

        for (QueuedCallRequest request : requests) {
            handleCallRequest(request.request);
        }
    }

    @Subscribe
    public void onEvent(IncomingCall event) {
        Call2 call = event.getCall();
        CallState state = call.getState();

        // Calls still waiting for the secure session or for acceptance keep their parked entries.
        // Any other state removes every parked entry for that call, matched by identity.
        if (state == CallState.WAITING_FOR_OTR || state == CallState.WAITING_FOR_ACCEPT) {
            return;
        }

        for (Iterator<WaitingCall> iter = pendingCalls.values().iterator(); iter.hasNext(); ) {
            if (iter.next().getCall() == call) {
                iter.remove();
            }
        }
    }

    @Subscribe
    public void onEvent(EmptyRecordF event) {
        // Drops all parked calls and queued requests; activeCalls is left unchanged.
        pendingCalls.clear();
        queuedRequests.clear();
    }

    @Subscribe
    public void onEvent(KeyHolderRequest request) {
        Packet packet = request.getPacket();
        if (packet instanceof VoipRequestPacket) {
            handleCallRequest((VoipRequestPacket) packet);
        } else if (packet instanceof VoipActionPacket) {
            VoipActionPacket p = (VoipActionPacket) packet;
            switch (p.getAction()) {
                // Action values other than ACCEPT and DECLINE are ignored.
                case ACCEPT:
                    handleCallAccept(packet.getPeer().jid);
                    break;
                case DECLINE:
                    VoipActionPacket.VoipReason reason = p.getReason();
                    String uid = packet.getPeer().jid;
                    handleCallDecline(uid, reason);
                    break;
            }
        } else if (packet instanceof UnreadablePacket) {
            // An unreadable reply to a sent request is handled only when its id is a tracked call
            // and the member's session is active with the key id the reply names. In that case the
            // session restarts its handshake and startCall runs again for the same call.
            UnreadablePacket p = (UnreadablePacket) packet;
            String callId = p.getId();
            Call2 call = activeCalls.get(callId);

            if (call != null) {
                ChatMember peerContact = p.getConversation();

                SecureSession acc = CoreManager.getInstance().getSecureSessions().getSession(peerContact.guid);
                if (acc == null || acc.getState() != SessionState.ACTIVE) {
                    return;
                }

                try {
                    if (acc.getKeyId().equals(p.getKeyId())) {
                        acc.startHandshake();
                        startCall(call);
                    }
                } catch (SecureSession.SessionException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void handleCallRequest(VoipRequestPacket packet) {
        User peer = packet.getPeer();
        String uid = peer.jid;
        ChatMember contact = packet.getConversation();

        Log.i("SF voip", "VoipActionsManager.handleCallRequest, from: " + uid);

        // Checked in this order: isCallInProgress declines with BUSY, isCallSupported accepts, and
        // anything else queues the request and reports ringing.
        if (manager.isCallInProgress()) {
            sendCallResponse(contact, VoipActionPacket.VoipAction.DECLINE, VoipActionPacket.VoipReason.BUSY);
            listener.notifyBusy(uid);
        } else if (manager.isCallSupported()) {
            // The ACCEPT response is sent before the listener learns of the incoming call.
            sendCallResponse(contact, VoipActionPacket.VoipAction.ACCEPT, null);
            byte[] data = packet.getEncryptedData();
            listener.notifyIncomingAccepted(uid, data);
        } else {
            QueuedCallRequest queuedPacket = new QueuedCallRequest(packet, contact.id);
            queuedRequests.add(queuedPacket);
            listener.notifyIncomingRinging(uid);
        }
    }

    private void handleCallAccept(String uid) {
        Log.i("SF voip", "VoipActionsManager.handleCallAccept, from: " + uid);

        Call2 callInfo = manager.findCallByUserId(uid);
        // Only the call found for the sender that is still WAITING_FOR_ACCEPT is affected, so late
        // or duplicate accept packets are ignored.
        if (callInfo != null && callInfo.getState() == CallState.WAITING_FOR_ACCEPT) {
            listener.notifyCallAccepted(callInfo);
        }
    }

    private void handleCallDecline(String uid, VoipActionPacket.VoipReason reason) {
        Log.i("SF voip", "VoipActionsManager.handleCallDecline, from: " + uid + ", reason: " + reason);

        Call2 callInfo = manager.findCallByUserId(uid);
        if (callInfo != null && callInfo.getState() == CallState.WAITING_FOR_ACCEPT) {
            // BUSY maps to USER_BUSY, and any other or null reason maps to REJECTED.
            // CallStatsReporter reports these as "busy" and "ok".
            CallEndReason callEndReason = (reason == VoipActionPacket.VoipReason.BUSY) ? CallEndReason.USER_BUSY : CallEndReason.REJECTED;
            listener.notifyCallEnded(callInfo, callEndReason);
        }
    }

    private void sendCallResponse(ChatMember contact, VoipActionPacket.VoipAction action, VoipActionPacket.VoipReason reason) {
        VoipActionPacket packet = new VoipActionPacket();
        packet.setAction(action);
        packet.setReason(reason);
        // Responses are serialized with a null second argument rather than encrypted through a
        // session as requests are. The result of the send is not observed.
        String data = PacketCodec.serialize(packet, null).getContent();

        CoreManager.getInstance().getChatManager()
                .sendTextMessage(contact.chatKey, contact.guid, data);
    }

    private Task<Collection<CallParticipant>> loadContacts(final String uid) {
        final CoreManager core = CoreManager.getInstance();

        // Runs on the core executor, and startCall's continuation consumes the resulting Task.
        return Tasks.runCallable(core.getExecutor(),
                new Callable<Collection<CallParticipant>>() {
                    @Override
                    public Collection<CallParticipant> call() throws Exception {
                        User peer = core.getUserDao().findOrCreate(uid);
                        // A missing chat throws here, which faults the task.
                        Chat chat = Preconditions.checkNotNull(core.getChatDao().findByUserId(peer.id));

                        // A chat without a key gives an empty list. Otherwise each member is
                        // paired with its session, which is created if absent.
                        return chat.key != null
                                ? CollectionUtils.map(core.getChatMemberDao().findByChatKey(chat.key), new Converter<ChatMember, CallParticipant>() {
                            @Override
                            public CallParticipant convert(ChatMember item) {
                                SecureSession account = core.getSecureSessions().getOrCreateSession(item.guid);
                                return new CallParticipant(item, account);
                            }
                        })
                                : Collections.<CallParticipant>emptyList();
                    }
                });
    }

    private static class WaitingCall {
        private final ChatMember contact;
        private final Call2 call;

        public WaitingCall(ChatMember contact, Call2 call) {
            this.contact = Preconditions.checkNotNull(contact);
            this.call = Preconditions.checkNotNull(call);
        }

        public ChatMember getContact() {
            return contact;
        }

        public Call2 getCall() {
            return call;
        }
    }

    /**
     * Pairs a chat member with its secure session, so startCall can check the session's state and
     * start a handshake for it.
     */
    private static class CallParticipant {
        private final ChatMember contact;
        private final SecureSession account;

        public CallParticipant(ChatMember contact, SecureSession account) {
            this.contact = Preconditions.checkNotNull(contact);
            this.account = Preconditions.checkNotNull(account);
        }

        public ChatMember getContact() {
            return contact;
        }

        public SecureSession getAccount() {
            return account;
        }
    }

    private static class QueuedCallRequest {
        public final VoipRequestPacket request;
        public final long receivedAt;

        public QueuedCallRequest(VoipRequestPacket request, long receivedAt) {
            this.request = Preconditions.checkNotNull(request);
            this.receivedAt = receivedAt;
        }
    }
}
