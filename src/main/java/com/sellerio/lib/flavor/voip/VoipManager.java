/*
 * Coordinates VoIP calls between the SIP connection, the signalling layer, telephony monitoring,
 * audio routing and the UI. Calls are kept in a concurrent map while live and moved to a small
 * recent cache when they end. Each state change is posted to the event bus, which drives the call
 * screen and notifier. Symmetric call keys from signalling are held per contact until the SIP call
 * appears; each key is then split into SRTP halves. The SIP connection is started only while a
 * session exists and the UI, a call, queued signalling or a key from the last minute needs it.
 * Network changes force a reconnect.
 */
package com.sellerio.lib.flavor.voip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.activity.CallActivity;
import com.sellerio.lib.core.AccountStore;
import com.sellerio.lib.core.AnalyticsTracker;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.NotificationHub;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.flavor.voip.command.EndCallCommand;
import com.sellerio.lib.flavor.voip.command.PeerCommand;
import com.sellerio.lib.flavor.voip.command.SrtpKeysCommand;
import com.sellerio.lib.flavor.voip.command.StringCommand;
import com.sellerio.lib.flavor.voip.command.SwappedStringCommand;
import com.sellerio.lib.flavor.voip.call.CallListener;
import com.sellerio.lib.flavor.voip.call.IncomingCall;
import com.sellerio.lib.flavor.voip.call.OutgoingCall;
import com.sellerio.lib.message.MessageBuilder;
import com.sellerio.lib.message2.CallRecord;
import com.sellerio.lib.model.EmptyRecordI;
import com.sellerio.lib.model.EmptyRecordT;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

public class VoipManager implements VoipCallController {
    private final Context context;
    private final CoreManager app;
    private final AudioRouter audioManager;
    private final ConnectivityManager connectivityManager;
    private final PjsipManager connection;
    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
    private final CallStatsReporter history;
    private final RingtonePlayer ringtonePlayer;
    private final CallStateMonitor gmsMonitor;
    private final VoipActionsManager signaler;
    private final CallNotifier notifier;
    private final PendingKeyStore pendingKeys;

    /**
     * Live calls keyed by call id; entries are removed when a call reaches ENDED, and the
     * concurrent map allows removal while other loops iterate it.
     */
    private final Map<String, Call2> activeCalls = new ConcurrentHashMap<>();
    /**
     * Holds the four most recently ended calls so the call screen and notification can still look
     * them up by id after removal from activeCalls.
     */
    private final LruCache<String, Call2> recentCalls = new LruCache<>(4);
    /**
     * Mirrors whether networkReceiver is registered, so registerReceiver and unregisterReceiver
     * are each called only on a real transition.
     */
    private boolean connectivityRegistered = false;
    private boolean uiVisible = false;
    /**
     * True while SIP registration is up; set only through setCallActive.
     */
    private boolean callActive = false;

    /**
     * The listener fields passed here are declared below, but Java runs all field initializers
     * before the constructor body, so they are already non-null.
     */
    public VoipManager(CoreManager app, Context context, EventBus eventBus, NotificationHub notificationHub, AnalyticsTracker analyticsTracker) {
        this.pendingKeys = new PendingKeyStore();
        this.app = Preconditions.checkNotNull(app);
        this.context = Preconditions.checkNotNull(context);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.audioManager = new AudioRouter(context);
        this.connection = new PjsipManager(callbacks);
        this.ringtonePlayer = new RingtonePlayer(context);
        this.gmsMonitor = new CallStateMonitor(context, gmsListener);
        this.signaler = new VoipActionsManager(this, eventBus, signalListener);
        this.notifier = new CallNotifier(notificationHub, eventBus);
        this.history = new CallStatsReporter(analyticsTracker);

        // subscribe for UI focus events
        eventBus.register(this);
    }

    public CallNotifier getNotifier() {
        return notifier;
    }

    @Override
    public void showCallScreen(Activity fromActivity, String call) {
        Call2 callState = findCallById(call);
        if (callState != null)
            new CallActivity.CallIntentBuilder(fromActivity, call).start();
    }

    @Override
    public boolean isCallSupported() {
        return callActive;
    }

    /**
     * Acts only on a real change: it starts or stops the telephony monitor and posts a
     * CallListener event so the UI can refresh call availability.
     */
    private void setCallActive(boolean active) {
        if(this.callActive != active) {
            this.callActive = active;
            if(active)
                gmsMonitor.start();
            else
                gmsMonitor.stop();
            MainThread.postEvent(new CallListener());
        }
    }

    @Override
    public boolean isCallInProgress() {
        // A cellular call counts too, so a VoIP call can't be placed or accepted during a phone
        // call.
        return activeCalls.size() > 0 || gmsMonitor.isInCall();
    }

    /**
     * Live calls take precedence; otherwise falls back to the recent cache, and returns null when
     * neither has the id.
     */
    public Call2 findCallById(String id) {
        Call2 call = activeCalls.get(id);
        return call == null ? recentCalls.get(id) : call;
    }

    public Call2 findCallByUserId(String userId) {
        // Linear scan that returns the first live call whose peer URI equals the given id; ended
        // calls aren't searched.
        for (Call2 call : activeCalls.values()) {
            if(call.getPeer().getUri().equals(userId))
                return call;
        }
        return null;
    }

    @Override
    public String findCallId(String userId) {
        Call2 call = findCallByUserId(userId);
        return call != null ? call.getCallId() : null;
    }

    @Override
    public String makeCall(String userId) {
        // Requires SIP registration; callers should check isCallSupported first.
        Preconditions.checkState(callActive);

        // Returns null instead of an id when any VoIP or cellular call is active.
        if (isCallInProgress())
            return null;

        String callId = PjsipClient.generateCallKey();
        Log.i("SF voip", "VoipManager.makeCall, callId: " + callId + ", userId: " + userId);

        // The call is added to activeCalls before signalling starts, so state updates from the
        // signalling listener can find it by id.
        Call2 call = createCall(callId, new ParsedSipAddress(userId), false);

        // start signalling (async)
        this.signaler.startCall(call);

        // notify UI to show call dialog
        MainThread.postEvent(new OutgoingCall(call));

        return call.getCallId();
    }

    public boolean isSpeakerOn() {
        return audioManager.isSpeakerOn();
    }

    public void setSpeakerOn(boolean speakerOn) {
        audioManager.setSpeakerOn(speakerOn);
    }

    private Call2 createCall(String callId, ParsedSipAddress sipAddress, boolean incoming) {
        Call2 callState = new Call2(this.callListener, ringtonePlayer, callId, sipAddress, incoming);
        activeCalls.put(callId, callState);
        return callState;
    }

    /**
     * Start time is reconstructed as now minus duration; for example, a 90000 ms call ending at
     * 10:01:30 gets start 10:00:00. The user, chat and message are then created on the app
     * executor, off the calling thread.
     */
    private void submitCallLog(final Call2 call) {
        DateTime endTime = DateTime.now();
        final long duration = call.getDurationMillis();
        final DateTime startTime = endTime.minusMillis((int)duration);
        app.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SipAddress sipAddress = call.getPeer();
                User user = app.getUserDao().findOrCreate(sipAddress.getUri(), sipAddress.getDisplayName());
                Chat chat = app.getOtrStatusManager().findOrCreateChat(user.id);
                CallRecord payload = new CallRecord();
                payload.incoming = call.isIncoming();
                payload.startTime = startTime;
                payload.duration = duration;
                payload.endReason = call.getEndReason();
                new MessageBuilder(chat.id, payload).setDirectionById(user.id, true).send();
            }
        });
    }

    //region Call Execution and State

    private void sendCallKeys(Call2 call, byte[] key) {
        // Keys shorter than 60 bytes send nothing. Bytes 0–29 and 30–59 become two Base64 halves,
        // and any bytes beyond 60 are ignored. An incoming call uses the first half as remote and
        // the second as local, and an outgoing call does the reverse, so both ends agree.
        if(key.length >= 60) {
            String key1 = Base64.encodeToString(key, 0, 30, Base64.DEFAULT);
            String key2 = Base64.encodeToString(key, 30, 30, Base64.DEFAULT);
            boolean isIncoming = call.isIncoming();

            // split call keys for each peer
            String remoteKey = isIncoming ? key1 : key2;
            String localKey = !isIncoming? key1 : key2;

            // submit for processing
            SrtpKeysCommand cmd = new SrtpKeysCommand(call.getCallId(), remoteKey, localKey);
            connection.submitTask(cmd);
        }
    }

    /**
     * Ids not in activeCalls are ignored, so repeated end notifications for the same call are
     * harmless. On ENDED the call moves to the recent cache, the connectivity need is
     * re-evaluated, and the call is logged and reported. The IncomingCall event is posted for
     * every update regardless of call direction, and the notifier uses it to cancel or refresh the
     * notification.
     */
    private void updateCallState(String callId, CallState state, CallEndReason endReason) {
        Call2 call = activeCalls.get(callId);
        if(call != null) {
            call.setState(state, endReason);
            if(state == CallState.ENDED) {
                activeCalls.remove(callId);
                recentCalls.put(callId, call);
                updateConnectivityWatch();
                submitCallLog(call);
                history.reportCall(call);
            }
            MainThread.postEvent(new IncomingCall(call));
        }
    }

    /**
     * The local state records endReason while the peer is sent reason; the GSM listener passes
     * different values so each side sees its own cause.
     */
    private void endCall(Call2 call, CallEndReason endReason, CallEndReason reason) {
        String callId = call.getCallId();
        updateCallState(callId, CallState.ENDED, endReason);
        connection.submitTask(new EndCallCommand(callId, reason));
    }

    //endregion

    //region Listen UI updates

    @Subscribe
    public void onEvent(EmptyRecordI ev) {
        // A UI session starting keeps signalling connected even with no calls.
        Log.i("SF voip", "VoipManager.onEvent UISessionStartedEvent");
        uiVisible = true;
        updateConnectivityWatch();
    }

    @Subscribe
    public void onEvent(EmptyRecordT ev) {
        Log.i("SF voip", "VoipManager.onEvent BackgroundSessionStoppedEvent");
        uiVisible = false;
        updateConnectivityWatch();
    }

    //endregion

    //region Connection and Network

    private void updateConnectivityWatch() {
        // The connection is needed only with a session, plus at least one of: a visible UI, a live
        // call, queued signalling, or a pending key stored less than 60000 ms ago.
        boolean needWatch = (app.getSession() != null) &&
                (uiVisible || !activeCalls.isEmpty() || signaler.queuedCount() > 0 || pendingKeys.hasRecentKey(60000));

        if (connectivityRegistered != needWatch) {
            connectivityRegistered = needWatch;

            if (connectivityRegistered) {
                // include network change
                IntentFilter intent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(this.networkReceiver, intent);

                connectSignalling();
            } else {
                // Runs only after a matching registration, since connectivityRegistered was true
                // before the flip.
                context.unregisterReceiver(networkReceiver);
                disconnectSignalling();
            }
        }
    }

    private void connectSignalling() {
        // Refreshes network state first because the receiver may have just been registered; with
        // no connection nothing starts, and a later connectivity broadcast retries.
        if(!connection.isStarted()) {
            networkReceiver.refreshNetworkState();
            if(networkReceiver.isConnected()) {
                AccountStore account = app.getAccountStore();
                String user = account.getUser();
                String password = account.getPassword();
                connection.startup(user, password);
            }
        }
    }

    private void disconnectSignalling() {
        if(connection.isStarted())
            connection.shutdown();
    }

    /**
     * Field initializer so it exists before the constructor hands it to PjsipManager.
     */
    private final PjsipClient.ClientListener callbacks = new PjsipClient.ClientListener() {
        @Override
        public void onRegistrationChanged(boolean success) {
            // notify ui
            setCallActive(success);
        }

        @Override
        public void onDestroyed() {
            setCallActive(false);

            for (Map.Entry<String, Call2> entry : activeCalls.entrySet()) {
                String callId = entry.getKey();
                updateCallState(callId, CallState.ENDED, CallEndReason.NORMAL);
            }
        }

        @Override
        public void onTransportDisconnected() {
            // Only reacts while registered, so repeated disconnect callbacks schedule one
            // reconnect instead of several.
            if (isCallSupported()) {
                // notify ui
                setCallActive(false);

                // attempt to reconnect
                connection.reconnect(5000);
            }
        }

        @Override
        public void onIncomingCall(String callId, ParsedSipAddress sipAddress) {
            Log.i("SF voip", "VoipManager.onIncomingCall, callId: " + callId + ", caller.jid: " +sipAddress.getUri() + ", caller.name: " + sipAddress.getDisplayName() + ", hasActiveCall: " + isCallInProgress());

            String caller = sipAddress.getUri();
            // The caller's key is consumed even if the call is then rejected as busy. Calls with
            // no stored key are only logged and get no answer or end command here.
            SymKeyEntry keyEntry = pendingKeys.takeKey(caller);
            if(keyEntry != null) {
                if(!isCallInProgress()) {
                    // start call
                    Call2 call = createCall(callId, sipAddress, true);

                    sendCallKeys(call, keyEntry.key);

                    // notify ui
                    MainThread.postEvent(new OutgoingCall(call));
                } else {
                    EndCallCommand cmd = new EndCallCommand(callId, CallEndReason.USER_BUSY);
                    connection.submitTask(cmd);
                }
            } else {
                Log.i("SF voip", "VoipManager.onIncomingCall cannot process call, sym key is missing, callId: " + callId);
            }
        }

        @Override
        public void onCallStateChanged(String callId, CallState state, CallEndReason reason) {
            // update call state
            updateCallState(callId, state, reason);
        }
    };
    //endregion

    //region Call Listener

    private final Call2.CallListener callListener = new Call2.CallListener() {
        // Answering sends a command carrying only the call id to the SIP connection.
        @Override
        public void onAnswerRequested(Call2 call) {
            String callId = call.getCallId();
            StringCommand cmd = new StringCommand(callId);
            connection.submitTask(cmd);
        }

        @Override
        public void onCallEnded(Call2 call, CallEndReason endReason) {
            endCall(call, endReason, endReason);
        }

        @Override
        public void onAudioStateChanged(Call2 call, CallAudioState state) {
            PeerCommand cmd = new PeerCommand(call.getCallId(), state);
            connection.submitTask(cmd);
        }

        @Override
        public void onCallActivated(Call2 call) {
            audioManager.enterCallMode();
        }

        @Override
        public void onCallDeactivated(Call2 call) {
            audioManager.scheduleModeRestore();
        }
    };

    //endregion

    //region GMS Listener

    private final CallStateMonitor.CallStateListener gmsListener = new CallStateMonitor.CallStateListener() {
        // Any active cellular call ends every live VoIP call, recorded locally as LOCAL_GSM_CALL
        // and signalled to the peer as REMOTE_GSM_CALL.
        @Override
        public void onCallStateChanged(boolean hasActiveCall) {
            Log.i("SF voip", "VoipManager.mGmsListener.onCallStateChanged, hasActiveCall: " + hasActiveCall);
            if (hasActiveCall) {
                for (Call2 call : activeCalls.values()) {
                    endCall(call, CallEndReason.LOCAL_GSM_CALL, CallEndReason.REMOTE_GSM_CALL);
                }
            }
        }
    };

    //endregion

    //region Signalling

    private final VoipActionsManager.CallEventListener signalListener = new VoipActionsManager.CallEventListener() {
        @Override
        public void notifyCallRequested(Call2 call, byte[] key) {
            CallState state = call.getState();
            // Moves to WAITING_FOR_ACCEPT only from the early states, so a repeated request can't
            // push a call backward. The key is stored either way, for notifyCallAccepted to take.
            if(state == CallState.INITIALIZING || state == CallState.WAITING_FOR_OTR) {
                String callId = call.getCallId();
                updateCallState(callId, CallState.WAITING_FOR_ACCEPT, null);
            }

            // store call key
            String contact = call.getPeer().getUri();
            pendingKeys.putKey(contact, key);
        }

        @Override
        public void notifyNoContacts(Call2 call) {
            String callId = call.getCallId();
            updateCallState(callId, CallState.WAITING_FOR_OTR, null);
        }

        @Override
        public void notifyCallFailed(Call2 call) {
            CallState state = call.getState();
            // Only calls that haven't connected yet are ended as NETWORK_ERROR; later states
            // ignore signalling failures.
            if(state == CallState.INITIALIZING || state == CallState.WAITING_FOR_OTR || state == CallState.WAITING_FOR_ACCEPT) {
                String callId = call.getCallId();
                updateCallState(callId, CallState.ENDED, CallEndReason.NETWORK_ERROR);
            }
        }

        @Override
        public void notifyCallAccepted(Call2 call) {
            String contact = call.getPeer().getUri();
            // The key is taken once, so a repeated accept finds nothing and reports the
            // missing-key exception without sending commands again.
            SymKeyEntry keyEntry = pendingKeys.takeKey(contact);
            if(keyEntry != null) {
                String callId = call.getCallId();
                SwappedStringCommand swapped = new SwappedStringCommand(callId, contact);
                connection.submitTask(swapped);

                // submit call keys
                sendCallKeys(call, keyEntry.key);

            } else {
                IllegalStateException ise = new IllegalStateException("call key is missing");
                CoreManager.getInstance().getEventLogger().reportException(ise);
            }
        }

        @Override
        public void notifyCallEnded(Call2 call, CallEndReason reason) {
            String callId = call.getCallId();
            updateCallState(callId, CallState.ENDED, reason);
        }

        @Override
        public void notifyIncomingRinging(String contact) {
            updateConnectivityWatch();
        }

        // Storing the key keeps hasRecentKey true for up to a minute, holding the SIP connection
        // open while the incoming SIP call is awaited.
        @Override
        public void notifyIncomingAccepted(String contact, byte[] key) {
            pendingKeys.putKey(contact, key);
            updateConnectivityWatch();
        }

        @Override
        public void notifyBusy(String contactId) {
            updateConnectivityWatch();
        }
    };

    //endregion

    @Subscribe
    public void onEvent(OutgoingCall outgoing) {
        String callId = outgoing.getCallId();
        CallActivity.CallIntentBuilder builder = new CallActivity.CallIntentBuilder(context, callId);
        builder.withNewTask().start();
    }

    private static class SymKeyEntry {
        public final byte[] key;
        public final long timestamp;
        public SymKeyEntry(byte[] key, long timestamp) {
            this.key = Preconditions.checkNotNull(key);
            this.timestamp = timestamp;
        }
    }

    /**
     * Holds one key per contact URI; a later putKey replaces the earlier one, and takeKey removes
     * it so each key is used at most once.
     */
    private static class PendingKeyStore {
        private final Map<String, SymKeyEntry> keys = new HashMap<>();

        public void putKey(String contactId, byte[] key) {
            long time = System.currentTimeMillis();
            SymKeyEntry entry = new SymKeyEntry(key, time);
            keys.put(contactId, entry);
        }

        public SymKeyEntry takeKey(String contactId) {
            return keys.remove(contactId);
        }

        /**
         * Returns true if any key is younger than timeSpan; with 60000, a key stored 45000 ms ago
         * counts and one stored 60000 ms ago does not.
         */
        public boolean hasRecentKey(long timeSpan) {
            if (!keys.isEmpty()) {
                long time = System.currentTimeMillis();
                for (SymKeyEntry entry : keys.values())
                    if ((time - entry.timestamp) < timeSpan)
                        return true;
            }
            return false;
        }
    }

    private final class NetworkChangeReceiver extends BroadcastReceiver {
        private boolean connected = false;
        private String networkType, networkExtra;

        public boolean isConnected() {
            return connected;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a real change in type, extra info or connectedness restarts signalling: it
            // cancels any pending reconnect and shuts down first so startup runs fresh on the new
            // network.
            if(refreshNetworkState()) {
                Log.i("SF voip", "VoipManager.activeNetworkChanged, networkType: " + networkType + ", networkExtra: " + networkExtra + ", connected: " + connected);

                // disconnect
                connection.cancelReconnect();
                disconnectSignalling();

                // connect
                connectSignalling();
            }
        }

        /**
         * Reads the active network into locals, then compares them with the cached values using
         * TextUtils.equals, which treats two nulls as equal. No active network means null type and
         * extra and not connected. It updates the cache and returns true only when something
         * differed.
         */
        public boolean refreshNetworkState() {
            boolean networkStateChanged = false;
            String networkType = this.networkType;
            String networkExtra = this.networkExtra;
            boolean connected = this.connected;

            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if(info != null) {
                networkType = info.getTypeName();
                networkExtra = info.getExtraInfo();
                connected = info.isConnected();
            } else {
                networkType = null;
                networkExtra = null;
                connected = false;
            }

            if(!TextUtils.equals(this.networkType, networkType) ||
                    !TextUtils.equals(this.networkExtra, networkExtra) ||
                    this.connected != connected)
            {
                this.networkType = networkType;
                this.networkExtra = networkExtra;
                this.connected = connected;
                networkStateChanged = true;
            }

            return networkStateChanged;
        }
    }
}
