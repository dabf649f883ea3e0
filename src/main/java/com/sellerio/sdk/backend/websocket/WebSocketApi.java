/*
 * Keeps a single authenticated WebSocket session to the backend for an Android app and runs every
 * backend call over it as a request that waits for its reply. Credentials and an RSA key pair come
 * from login or from CredentialStore; activate then starts a ConnectTask on a one-thread
 * scheduler, and a failed attempt is retried with growing delays while the device is online. Each
 * request gets a random id, waits on a slot in pendingResponses, and the socket listener fills
 * that slot when a reply with the same clientId arrives. Server-pushed "/messages" frames are
 * converted, deduplicated against the delivered set, passed to the listener and then acked as
 * delivered. Connect and disconnect hold the write lock and requests hold the read lock, so login
 * must come before activate, and requests only work after the connect task has finished.
 */
package com.sellerio.sdk.backend.websocket;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import com.sellerio.sdk.backend.AddContactResult;
import com.sellerio.sdk.backend.AddContactResultImpl;
import com.sellerio.sdk.backend.AddContactsResult;
import com.sellerio.sdk.backend.AddContactsResultImpl;
import com.sellerio.sdk.backend.AppUpdate;
import com.sellerio.sdk.backend.AppUpdateImpl;
import com.sellerio.sdk.backend.BackendApi;
import com.sellerio.sdk.backend.BackendSession;
import com.sellerio.sdk.backend.BackendSessionImpl;
import com.sellerio.sdk.backend.ChatCustomizations;
import com.sellerio.sdk.backend.ChatData;
import com.sellerio.sdk.backend.ChatDataWithMembers;
import com.sellerio.sdk.backend.ChatMemberData;
import com.sellerio.sdk.backend.CompanyInfo;
import com.sellerio.sdk.backend.ContactCustomizations;
import com.sellerio.sdk.backend.ContactData;
import com.sellerio.sdk.backend.CustomizeContactResult;
import com.sellerio.sdk.backend.CustomizeContactResultImpl;
import com.sellerio.sdk.backend.CustomizeContactsResult;
import com.sellerio.sdk.backend.CustomizeContactsResultImpl;
import com.sellerio.sdk.backend.DeleteContactResult;
import com.sellerio.sdk.backend.DeleteContactResultImpl;
import com.sellerio.sdk.backend.DeleteContactsResult;
import com.sellerio.sdk.backend.DeleteContactsResultImpl;
import com.sellerio.sdk.backend.MessageStatus;
import com.sellerio.sdk.backend.OutgoingMessageData;
import com.sellerio.sdk.backend.UserInfo;
import com.sellerio.sdk.backend.UserInfoOut;
import com.sellerio.sdk.backend.exception.CommunicationException;
import com.sellerio.sdk.backend.exception.RequestException;
import com.sellerio.sdk.backend.exception.StatusException;
import com.sellerio.sdk.backend.updates.ChatEnterUpdate;
import com.sellerio.sdk.backend.updates.ChatLeaveUpdate;
import com.sellerio.sdk.backend.updates.EraseDeviceUpdate;
import com.sellerio.sdk.backend.updates.IncomingMessageUpdate;
import com.sellerio.sdk.backend.updates.InfoMessageUpdate;
import com.sellerio.sdk.backend.updates.LockDeviceUpdate;
import com.sellerio.sdk.backend.updates.MessageStatusUpdate;
import com.sellerio.sdk.backend.updates.OnlineStatusUpdate;
import com.sellerio.sdk.backend.updates.SessionCreatedUpdate;
import com.sellerio.sdk.backend.updates.TypingUpdate;
import com.sellerio.sdk.backend.updates.UnknownInfoMessageUpdate;
import com.sellerio.sdk.backend.updates.Update;
import com.sellerio.sdk.backend.updates.UploadKeysUpdate;
import com.sellerio.sdk.backend.websocket.payload.AddContactsRequest;
import com.sellerio.sdk.backend.websocket.payload.AddUsersRequest;
import com.sellerio.sdk.backend.websocket.payload.AddedUsersResponse;
import com.sellerio.sdk.backend.websocket.payload.ApiClient;
import com.sellerio.sdk.backend.websocket.payload.AppVersion;
import com.sellerio.sdk.backend.websocket.payload.BranchRequest;
import com.sellerio.sdk.backend.websocket.payload.ChatBuddiesResponse;
import com.sellerio.sdk.backend.websocket.payload.ChatBuddy;
import com.sellerio.sdk.backend.websocket.payload.ChatCreateRequest;
import com.sellerio.sdk.backend.websocket.payload.ChatCreated;
import com.sellerio.sdk.backend.websocket.payload.ChatEnterEvent;
import com.sellerio.sdk.backend.websocket.payload.ChatGuidRef;
import com.sellerio.sdk.backend.websocket.payload.ChatIdRequest;
import com.sellerio.sdk.backend.websocket.payload.ChatInfo;
import com.sellerio.sdk.backend.websocket.payload.ChatInfoResponse;
import com.sellerio.sdk.backend.websocket.payload.ChatLeaveEvent;
import com.sellerio.sdk.backend.websocket.payload.ChatMessage;
import com.sellerio.sdk.backend.websocket.payload.ChatNameUpdate;
import com.sellerio.sdk.backend.websocket.payload.ChatsResponse;
import com.sellerio.sdk.backend.websocket.payload.Contact;
import com.sellerio.sdk.backend.websocket.payload.ContactBranding;
import com.sellerio.sdk.backend.websocket.payload.ContactCustomization;
import com.sellerio.sdk.backend.websocket.payload.ContactCustomizationsRequest;
import com.sellerio.sdk.backend.websocket.payload.ContactListResponse;
import com.sellerio.sdk.backend.websocket.payload.ContactsUpdateResult;
import com.sellerio.sdk.backend.websocket.payload.CredentialsResponse;
import com.sellerio.sdk.backend.websocket.payload.Credentials;
import com.sellerio.sdk.backend.websocket.payload.DeleteContactsRequest;
import com.sellerio.sdk.backend.websocket.payload.EmptyEvent;
import com.sellerio.sdk.backend.websocket.payload.EraseDeviceEvent;
import com.sellerio.sdk.backend.websocket.payload.EventVisitor;
import com.sellerio.sdk.backend.websocket.payload.GuidRequest;
import com.sellerio.sdk.backend.websocket.payload.GuidResponse;
import com.sellerio.sdk.backend.websocket.payload.Identifiable;
import com.sellerio.sdk.backend.websocket.payload.IncomingEvents;
import com.sellerio.sdk.backend.websocket.payload.IncomingEventsResponse;
import com.sellerio.sdk.backend.websocket.payload.LockDeviceEvent;
import com.sellerio.sdk.backend.websocket.payload.LoginRequest;
import com.sellerio.sdk.backend.websocket.payload.MemberMessageText;
import com.sellerio.sdk.backend.websocket.payload.MessageRef;
import com.sellerio.sdk.backend.websocket.payload.MessageStatusRequest;
import com.sellerio.sdk.backend.websocket.payload.MessageStatusEvent;
import com.sellerio.sdk.backend.websocket.payload.MessageStatusParser;
import com.sellerio.sdk.backend.websocket.payload.OutgoingEvents;
import com.sellerio.sdk.backend.websocket.payload.OutgoingEventsResponse;
import com.sellerio.sdk.backend.websocket.payload.OutgoingEventsWrapper;
import com.sellerio.sdk.backend.websocket.payload.PlainEvent;
import com.sellerio.sdk.backend.websocket.payload.RemoveUsersRequest;
import com.sellerio.sdk.backend.websocket.payload.RequestRecord;
import com.sellerio.sdk.backend.websocket.payload.SendMessagesRequest;
import com.sellerio.sdk.backend.websocket.payload.SessionCreatedEvent;
import com.sellerio.sdk.backend.websocket.payload.SessionKey;
import com.sellerio.sdk.backend.websocket.payload.SocketEvent;
import com.sellerio.sdk.backend.websocket.payload.UserInfoResponse;
import com.sellerio.sdk.backend.websocket.payload.UserProfile;
import com.sellerio.sdk.backend.websocket.payload.UserStatus;
import com.sellerio.sdk.cloud.amazon.AmazonCredentials;
import com.sellerio.sdk.cloud.amazon.CredentialsProvider;
import com.sellerio.sdk.crypto.CryptoManager;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.sdk.utils.CryptoUtils;
import com.sellerio.sdk.utils.Hex;
import com.sellerio.sdk.utils.Log;
import com.sellerio.sdk.utils.Preconditions;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.joda.time.DateTime;

/**
 * Serves both the BackendApi calls and CredentialsProvider; the latter is answered by
 * getDirectoryCredentials, which caches credentials per directory and fetches them over the same
 * socket.
 */
public class WebSocketApi implements BackendApi, CredentialsProvider {
    /**
     * One request and reply exchange. buildRequest gets the id that send generated and must put it
     * into the JSON so that the server's clientId matches it. parseBody is called only for a 2xx
     * reply that has a body. toResult is skipped when parseBody returns null, and then send
     * returns null.
     */
    interface Request2<TResponseBody, TResult> {

        String buildRequest(String requestId);

        TResponseBody parseBody(JsonElement jsonObject);

        TResult toResult(TResponseBody responseBody);
    }

    /**
     * Base for calls whose reply content is ignored: both hooks return null, so send returns null
     * even when a 2xx reply carries a body, and subclasses only build the request.
     */
    abstract class SimpleRequest<TResponseBody, TResult> implements Request2<TResponseBody, TResult> {

        @Override
        public TResponseBody parseBody(JsonElement jsonObject) {
            return null;
        }

        @Override
        public TResult toResult(TResponseBody responseBody) {
            return null;
        }
    }

    private static class CancellableFutureTask<T> extends FutureTask<T> {

        /**
         * Set and cleared on the scheduler thread but read by whichever thread calls cancel, hence
         * volatile.
         */
        private volatile boolean running = false;

        /**
         * The wrapped Runnable yields no value, so get() on these tasks gives null; connect and
         * disconnect use them only for their cancel result.
         */
        public CancellableFutureTask(Runnable runnable) {
            super(runnable, null);
        }

        /**
         * Marks the task as running for the whole body; the finally clears the flag even if the
         * body ends abnormally, so a finished task does not look as if it is still running.
         */
        @Override
        public void run() {
            running = true;
            try {
                super.run();
            } finally {
                running = false;
            }
        }

        // Reports failure when the task has already started running.
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // While the body is running, FutureTask still reports NEW, so super.cancel(false)
            // returns true without stopping it; the running flag turns that into false, and
            // callers then know the task's effect will happen and must be undone by a follow-up
            // task.
            return super.cancel(mayInterruptIfRunning) && !running;
        }
    }

    /**
     * Registered in activate and unregistered in deactivate, so it only reacts while the API is
     * active; it keeps the last seen connectivity so that repeated broadcasts with the same state
     * do nothing.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * Starts false; activate refreshes it before registering, so the first broadcast that
         * reports the same state is ignored.
         */
        private boolean mConnected = false;

        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the state flipped. On regaining the network a retry that is still
            // waiting for its delay is cancelled and replaced by an immediate connect; if the
            // cancel fails because a task is running or has finished, that task is left alone and
            // no second connect starts.
            if (refreshConnectivity()) {
                if (mConnected) {
                    if (mConnectTask != null && mConnectTask.cancel(false)) {
                        mConnectTask = null;
                    }
                    if (mConnectTask == null) {
                        connect();
                    }
                } else {
                    // Waiting requests are woken first so they fail at once with "no response"
                    // instead of waiting out REQUEST_TIMEOUT on a dead network, then the socket is
                    // closed through the scheduler.
                    failPendingResponses();
                    disconnect();
                }
            }
        }

        /**
         * Reads the active network and returns whether the stored state changed. For example,
         * stored false and an active connected network gives mConnected true and returns true; a
         * null network counts as disconnected.
         */
        public boolean refreshConnectivity() {
            boolean connected = mConnected;
            NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
            mConnected = network != null && network.isConnected();
            return mConnected != connected;
        }
    }

    /**
     * Turns raw API events into listener updates and drops any event whose key was already seen
     * during this connection; subclasses may change the key or reject an event by throwing from
     * convert.
     */
    private static abstract class UpdateConverter<TApiUpdate extends Identifiable, TUpdate extends Update> {

        public String getKey(TApiUpdate apiUpdate) {
            return apiUpdate.getId();
        }

        /**
         * The delivered set is shared by the three converters and cleared in resetSession. A key
         * is added before conversion, so an event whose conversion throws is dropped, and a later
         * copy with the same key is skipped as well. Output order follows the input order.
         */
        public final Collection<TUpdate> convertAll(Collection<TApiUpdate> updates, Set<String> delivered) {
            int size = updates.size();
            Collection<TUpdate> result = new ArrayList<>(size);
            for (TApiUpdate update : updates) {
                // Set.add returns false for a key already present, which skips duplicates inside a
                // batch and across batches.
                // An event without an id can be neither told apart nor acked, so it is skipped.
                if (update.getId() != null && delivered.add(getKey(update))) {
                    try {
                        TUpdate converted = convert(update);
                        result.add(converted);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * Throwing rejects only this event; convertAll prints the error and carries on with the
         * rest of the batch.
         */
        public abstract TUpdate convert(TApiUpdate update) throws Exception;
    }

    /**
     * Maps each info event subtype to its InfoMessageUpdate by double dispatch: event.accept picks
     * the visit overload, which hands off to the matching helper below. A fresh visitor is made
     * for every event.
     */
    private class InfoUpdateVisitor implements EventVisitor<InfoMessageUpdate> {

        @Override
        public InfoMessageUpdate visit(UserStatus event) {
            return online(event);
        }

        @Override
        public InfoMessageUpdate visit(ChatGuidRef event) {
            return typing(event);
        }

        @Override
        public InfoMessageUpdate visit(EmptyEvent event) {
            return unknownInfo(event);
        }

        @Override
        public InfoMessageUpdate visit(PlainEvent event) {
            return uploadKeys(event);
        }

        @Override
        public InfoMessageUpdate visit(ChatEnterEvent event) {
            return chatEnter(event);
        }

        @Override
        public InfoMessageUpdate visit(ChatLeaveEvent event) {
            return chatLeave(event);
        }

        @Override
        public InfoMessageUpdate visit(EraseDeviceEvent event) {
            return eraseDevice(event);
        }

        @Override
        public InfoMessageUpdate visit(LockDeviceEvent event) {
            return lockDevice(event);
        }

        @Override
        public InfoMessageUpdate visit(SessionCreatedEvent event) {
            return sessionCreated(event);
        }

        /**
         * selfEnter is true when any listed buddy has a guid equal to the current session's self
         * guid. The session must exist; if the check fails, conversion of this event ends and
         * convertAll drops it.
         */
        public InfoMessageUpdate chatEnter(final ChatEnterEvent event) {
            Preconditions.checkState(mSession != null);
            final String selfGuid = mSession.getSelfGuid();
            boolean selfEnter = CollectionUtils.contains(event.messageGUIDList, new CollectionUtils.Predicate() {

                @Override
                public boolean test(Object member) {
                    return matchesGuid((ChatBuddy) member);
                }

                public boolean matchesGuid(ChatBuddy user) {
                    return selfGuid.equals(user.guid);
                }
            });
            return new ChatEnterUpdate(event.messageId, event.chatID, selfEnter);
        }

        /**
         * Unlike chatEnter, membership is decided by comparing each buddy's userId with the
         * logged-in user id, not by guid, so the user must still be logged in.
         */
        public InfoMessageUpdate chatLeave(final ChatLeaveEvent event) {
            Preconditions.checkState(userGuid != null);
            boolean selfLeave = CollectionUtils.contains(event.messageGUIDList, new CollectionUtils.Predicate() {

                @Override
                public boolean test(Object member) {
                    return matchesUser((ChatBuddy) member);
                }

                public boolean matchesUser(ChatBuddy user) {
                    return userGuid.equals(user.userId);
                }
            });
            return new ChatLeaveUpdate(event.messageId, event.chatID, selfLeave);
        }

        public InfoMessageUpdate unknownInfo(EmptyEvent event) {
            return new UnknownInfoMessageUpdate(event.messageId);
        }

        public InfoMessageUpdate typing(ChatGuidRef event) {
            return new TypingUpdate(event.messageId, event.chatId, event.guid);
        }

        /**
         * Both session keys arrive hex-encoded and are decoded to raw bytes; a bad key or a
         * missing field is rethrown as RuntimeException, which convertAll catches, so the event is
         * dropped.
         */
        public InfoMessageUpdate sessionCreated(SessionCreatedEvent event) {
            try {
                byte[] raw = Hex.decodeHex(event.sessionInfo.mySessionKey.key);
                SessionCreatedEvent.PeerSessionKey peerSessionKey = event.sessionInfo.theirSessionKey;
                byte[] peerRaw = Hex.decodeHex(peerSessionKey.key);
                return new SessionCreatedUpdate(event.messageId, peerSessionKey.guid, raw, peerRaw);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public InfoMessageUpdate uploadKeys(PlainEvent event) {
            return new UploadKeysUpdate(event.messageId);
        }

        public InfoMessageUpdate online(UserStatus status) {
            // Only the exact string "online" counts; any other value, null included, reports the
            // user as offline.
            boolean online = "online".equals(status.status);
            return new OnlineStatusUpdate(status.messageId, status.userId, online);
        }

        public InfoMessageUpdate lockDevice(LockDeviceEvent event) {
            return new LockDeviceUpdate(event.messageId);
        }

        public InfoMessageUpdate eraseDevice(EraseDeviceEvent event) {
            return new EraseDeviceUpdate(event.messageId);
        }
    }

    /**
     * One connection attempt: it opens the socket, authenticates, and on failure either gives up
     * or schedules the next attempt.
     */
    private class ConnectTask implements Runnable {
        /**
         * Delay before the next attempt if this one fails; the next attempt gets twice this value,
         * capped at MAX_BACK_OFF.
         */
        private final long timeoutMillis;

        public ConnectTask() {
            this(MIN_BACK_OFF);
        }

        public ConnectTask(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        /**
         * Runs on the scheduler thread; a logged-out state fails the checks before the try block,
         * so such a failure ends the task without closing anything or scheduling a retry.
         */
        @Override
        public void run() {
            mLogger.d("mConnectRunnable::run");
            Preconditions.checkState(userGuid != null);
            Preconditions.checkState(password != null);
            Preconditions.checkState(keyPair != null);
            // The write lock makes calls through request, and update processing, wait until the
            // socket is authenticated or given up, so none of them sends on a half-made
            // connection.
            writeLock.lock();
            try {
                // mId is the URI string handed to the library's factory.
                mConnection = mWebSocketFactory.createSocket(mId);
                mConnection.addListener(mSocketListener);
                // The library pings every 30 s, which keeps the connection alive and lets a dead
                // link be noticed.
                mConnection.setPingInterval(30000L);
                mConnection.connect();
                // The access token exchange goes through send directly. It can wait here while
                // holding the write lock because replies are matched on the socket's reading
                // thread, which takes no lock. mSession is only set after a 2xx reply; a 2xx reply
                // without a body leaves it null.
                mSession = send(new Request2<GuidResponse, BackendSession>() {

                    @Override
                    public BackendSession toResult(GuidResponse response) {
                        return new BackendSessionImpl(response.guid);
                    }

                    @Override
                    public String buildRequest(String requestId) {
                        // The device id is sent only as a SHA-1 hash, and the public key as PEM,
                        // together with the stored user id, password and platform name.
                        String deviceId = CryptoUtils.sha1(getDeviceId(mContext));
                        String publicKey = CryptoUtils.exportPublicKeyToPEM(keyPair.getPublic());
                        return mApiClient.buildAccessTokenRequest(requestId, userGuid, password, publicKey, platform, deviceId);
                    }

                    @Override
                    public GuidResponse parseBody(JsonElement json) {
                        return mApiClient.parseGuid(json);
                    }
                });
                if (mListener != null) {
                    mListener.onSessionStateChanged();
                }
            } catch (Exception e) {
                // The socket of a failed attempt is closed before anything else, so no request
                // can go out on an open but unauthenticated connection.
                WebSocket failed = mConnection;
                mConnection = null;
                if (failed != null) {
                    failed.disconnect();
                }
                // Server refusals are final. A 403 ends in logout and onAuthorizationFailed, and a
                // 401 ends in logout and onDeviceLocked; neither schedules a retry. Because this
                // task is running, the logout's disconnect cannot cancel it and queues a
                // disconnect task behind it.
                if (e instanceof StatusException) {
                    StatusException status = (StatusException) e;
                    StatusException.Status code = status.getStatus();
                    if (code == StatusException.Status.NOT_PERMITTED) {
                        logout();
                        if (mListener != null) {
                            mListener.onAuthorizationFailed();
                        }
                        return;
                    } else if (code == StatusException.Status.UNAUTHORIZED) {
                        logout();
                        if (mListener != null) {
                            mListener.onDeviceLocked();
                        }
                        return;
                    }
                }
                e.printStackTrace();
                // Any other failure retries only while active and online. Starting at MIN_BACK_OFF
                // the delays are 1 s, 2 s, 4 s, 8 s, 16 s, then 30 s on every later attempt, since
                // min(32000, 30000) caps the doubling.
                if (isActive() && mConnectivityReceiver.isConnected()) {
                    long newTimeout = Math.min(timeoutMillis * 2, MAX_BACK_OFF);
                    ConnectTask newTask = new ConnectTask(newTimeout);
                    // Storing the pending retry in mConnectTask lets the connectivity receiver and
                    // disconnect cancel it before it fires.
                    mConnectTask = new CancellableFutureTask(newTask);
                    mScheduler.schedule(mConnectTask, timeoutMillis, TimeUnit.MILLISECONDS);
                } else {
                    // A null mConnectTask means no connection is pending, so a later connect call
                    // passes its mConnectTask == null check.
                    mConnectTask = null;
                }
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * A message is keyed by id plus server time, so the same id seen with another server time, for
     * example "m1_1000" and then "m1_2000", counts as a new update and both reach the listener.
     */
    private static final UpdateConverter<ChatMessage, IncomingMessageUpdate> messageUpdateConverter = new UpdateConverter<ChatMessage, IncomingMessageUpdate>() {
        @Override
        public IncomingMessageUpdate convert(ChatMessage message) throws Exception {
            // A message without chat id, message id or sender is rejected here and dropped by
            // convertAll; it is still acked later if it has an id.
            if (TextUtils.isEmpty(message.chatId) || TextUtils.isEmpty(message.messageId) || TextUtils.isEmpty(message.sender)) {
                throw new Exception("invalid message update");
            }
            DateTime date = new DateTime(message.serverTime);
            return new IncomingMessageUpdate(message.text, message.messageId, message.chatId, message.sender, date);
        }

        @Override
        public String getKey(ChatMessage message) {
            return message.getId() + "_" + message.serverTime;
        }
    };

    /**
     * Keys by plain id. The event's type is parsed into a MessageStatus, and an unknown type is
     * rejected like a missing field.
     */
    private static final UpdateConverter<MessageStatusEvent, MessageStatusUpdate> statusUpdateConverter = new UpdateConverter<MessageStatusEvent, MessageStatusUpdate>() {
        @Override
        public MessageStatusUpdate convert(MessageStatusEvent status) throws Exception {
            if (TextUtils.isEmpty(status.messageId) || TextUtils.isEmpty(status.status) || TextUtils.isEmpty(status.type) || TextUtils.isEmpty(status.recipient)) {
                throw new Exception("invalid status update");
            }
            MessageStatus messageStatus = MessageStatusParser.parseStatus(status.type);
            if (messageStatus == null) {
                throw new Exception("unsupported status: " + status.type);
            }
            return new MessageStatusUpdate(status.status, status.recipient, messageStatus);
        }
    };

    /**
     * Not static, unlike the other converters, because InfoUpdateVisitor is an inner class that
     * reads mSession and userGuid.
     */
    private final UpdateConverter<SocketEvent, InfoMessageUpdate> infoUpdateConverter = new UpdateConverter<SocketEvent, InfoMessageUpdate>() {
        @Override
        public InfoMessageUpdate convert(SocketEvent event) throws Exception {
            return event.accept(new InfoUpdateVisitor());
        }
    };

    /**
     * Upper limit for the retry delay in ConnectTask, in milliseconds.
     */
    private static final long MAX_BACK_OFF = 30000;

    /**
     * First retry delay in milliseconds and the value of a ConnectTask made with no argument.
     */
    private static final long MIN_BACK_OFF = 1000;

    /**
     * Milliseconds that send waits for a reply before failing with "no response".
     */
    private static final long REQUEST_TIMEOUT = 60000;

    /**
     * The scheduler has this one thread, so connect, disconnect and pushed-update processing run
     * one at a time in the order they were submitted.
     */
    private final ThreadFactory threadFactory = new ThreadFactory() {

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "sellerio-websocket-api-executor");
        }
    };

    /**
     * Library callbacks for the current socket, called on the library's own threads. Most only
     * log; state changes drive the session lifecycle, and text messages deliver replies and pushed
     * updates.
     */
    private final WebSocketAdapter mSocketListener = new WebSocketAdapter() {
        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
            mLogger.i("onStateChanged: " + newState);
            // Callbacks from a socket that is no longer current are ignored, for example the
            // socket of a failed attempt, which ConnectTask drops from mConnection before closing
            // it.
            if (mConnection == null || mConnection != websocket) {
                return;
            }
            // The session is dropped as soon as closing starts, so getSession stops returning it
            // for a socket that is going away, and the listener hears about it.
            if (newState == WebSocketState.CLOSING) {
                mSession = null;
                if (mListener != null) {
                    mListener.onSessionStateChanged();
                }
            }
            // On close, waiters are woken and the dedup set is cleared. A reconnect follows only
            // if mConnectTask is a finished task, meaning the socket came from a completed
            // connect; disconnect sets mConnectTask to null, so a close it caused does not
            // reconnect.
            if (newState == WebSocketState.CLOSED) {
                mConnection.disconnect();
                mConnection = null;
                resetSession();
                if (mConnectTask != null && mConnectTask.isDone()) {
                    mConnectTask = null;
                    connect();
                }
            }
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            mLogger.i("onConnected");
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            mLogger.i("onDisconnected");
        }

        @Override
        public void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            mLogger.v("onFrame: " + frame);
        }

        @Override
        public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            mLogger.d("onContinuationFrame: " + frame.getPayloadText());
        }

        @Override
        public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            mLogger.d("onTextFrame: " + frame.getPayloadText());
        }

        @Override
        public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            mLogger.d("onBinaryFrame: " + frame.getPayloadText());
        }

        @Override
        public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            mLogger.d("onCloseFrame: " + frame.getPayloadText());
        }

        @Override
        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            mLogger.d("onPingFrame: " + frame.getPayloadText());
        }

        @Override
        public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            mLogger.d("onPongFrame: " + frame.getPayloadText());
        }

        // A frame with a clientId is a reply. It is handed to the waiting send under the slot's
        // monitor, and a reply with no waiter, for example one that timed out, is dropped. Other
        // frames count only as a GET on "/messages" with a body, which carries pushed updates.
        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            mLogger.v("onTextMessage: " + text);
            final RequestRecord record = mApiClient.parseRequestRecord(text);
            if (record.clientId != null) {
                String id = Preconditions.checkNotNull(record.clientId);
                AtomicReference<RequestRecord> ref = pendingResponses.get(id);
                if (ref != null) {
                    // Taking the slot's monitor blocks until send has entered wait, so the notify
                    // cannot be lost even if the reply arrives very fast.
                    synchronized (ref) {
                        ref.set(record);
                        ref.notify();
                    }
                }
            } else {
                if ("GET".equals(record.method) && "/messages".equals(record.uri) && record.body != null) {
                    // Updates are handled on the scheduler rather than on the reading thread,
                    // because acking them calls send, which waits for a reply that only the
                    // reading thread can deliver.
                    mScheduler.submit(new Runnable() {

                        @Override
                        public void run() {
                            // The read lock keeps a connect or disconnect from swapping the socket
                            // while the batch is processed and acked; an inactive API, or any
                            // error, only prints the exception and the batch is not acked.
                            readLock.lock();
                            try {
                                Preconditions.checkState(isActive());
                                processUpdates(record.body);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                readLock.unlock();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
            mLogger.v("onBinaryMessage");
        }

        @Override
        public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            mLogger.v("onSendingFrame: " + frame);
        }

        @Override
        public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
            mLogger.d("onFrameSent: " + frame.getPayloadText());
        }

        @Override
        public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
            mLogger.d("onFrameUnsent: " + frame.getPayloadText());
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException cause) throws Exception {
            mLogger.e("onConnectError", cause);
        }

        @Override
        public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
            mLogger.d("onFrameError: " + frame, cause);
        }

        @Override
        public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
            mLogger.e("onMessageError", cause);
        }

        @Override
        public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception {
            mLogger.e("onMessageDecompressionError", cause);
        }

        @Override
        public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
            mLogger.e("onTextMessageError: ", cause);
        }

        @Override
        public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
            mLogger.d("onSendError: " + frame, cause);
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
            mLogger.e("onError", cause);
        }

        @Override
        public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
            mLogger.e("onUnexpectedError", cause);
        }

        @Override
        public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
            mLogger.e("handleCallbackError", cause);
        }

        // Logs the request line and each handshake header as a comma-joined line.
        @Override
        public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception {
            mLogger.d("onSendingHandshake: " + requestLine);
            for (String[] header : headers) {
                mLogger.d("onSendingHandshake: header: " + TextUtils.join(",", header));
            }
        }

        @Override
        public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
            mLogger.d("onThreadCreated: " + threadType + " " + thread);
        }

        @Override
        public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
            mLogger.d("onThreadStarted: " + threadType + " " + thread);
        }

        @Override
        public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
            mLogger.d("onThreadStopping: " + threadType + " " + thread);
        }
    };

    private final WebSocketFactory mWebSocketFactory;

    /**
     * Builds each request's JSON text around the request id and parses reply bodies into payload
     * types; package-visible rather than private.
     */
    final ApiClient mApiClient;

    private final ConnectivityReceiver mConnectivityReceiver;

    private final ConnectivityManager mConnectivityManager;

    private final Log mLogger;

    private final CredentialStore mCredentialStore;

    private final Context mContext;

    /**
     * URI of the backend socket, passed to createSocket on each attempt.
     */
    private final String mId;

    /**
     * Sent during authentication; the constructor uses "Android" when none is given.
     */
    private final String platform;

    /**
     * Request id to reply slot. An entry lives only while send is building, sending and waiting
     * for that request.
     */
    private final Map<String, AtomicReference<RequestRecord>> pendingResponses;

    /**
     * Directory id to credentials; an entry is replaced when it has expired.
     */
    private final Map<String, AmazonCredentials> directoryCredentials = new ConcurrentHashMap<>();

    /**
     * Serializes credential fetches so concurrent callers for an expired entry make one request.
     */
    private final Object credentialsLock = new Object();

    private BackendApi.Listener mListener;

    /**
     * Keys of updates already passed to the listener during the current connection; thread-safe
     * because converters and resetSession run on different threads.
     */
    private final Set<String> delivered = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * The write lock is held by connect and disconnect, and the read lock by requests,
     * sendMessages, sendMessagesRead, credential lookups and update processing, so any number of
     * calls overlap with each other but never with a socket change.
     */
    private final ReadWriteLock rwlock = new ReentrantReadWriteLock();

    private final Lock readLock = rwlock.readLock();

    private final Lock writeLock = rwlock.writeLock();

    /**
     * userGuid, password and keyPair are either all set or all null; isLoggedIn depends on all
     * three.
     */
    private String userGuid;

    private String password;

    private KeyPair keyPair;

    /**
     * The open or opening socket, or null. It is set under the write lock, cleared by the listener
     * on close, and read without a lock by send.
     */
    private WebSocket mConnection;

    /**
     * Set after a successful authentication; cleared on CLOSING and by resetSession.
     */
    private BackendSession mSession;

    /**
     * True between activate and deactivate; connect and the retry logic check it.
     */
    private boolean mActive = false;

    /**
     * A queued disconnect, kept so a quick reconnect can cancel it before it runs.
     */
    private FutureTask<Void> mDisconnectTask;

    /**
     * The current or last connect attempt. After a successful connect it stays set as a finished
     * task, which the CLOSED handler reads as permission to reconnect; disconnect and failed
     * attempts set it to null.
     */
    private FutureTask<Void> mConnectTask;

    private final ScheduledExecutorService mScheduler;
    /**
     * Closes the current socket under the write lock, so it waits for any running connect, then
     * fails waiters and clears the session state.
     */
    private final Runnable mDisconnectRunnable = new Runnable() {

        @Override
        public void run() {
            mLogger.d("mDisconnectRunnable::run");
            writeLock.lock();
            try {
                if (mConnection != null) {
                    mConnection.disconnect();
                    mConnection = null;
                }
                // Runs even when no socket exists, so waiters and the dedup set are cleared in
                // every case.
                resetSession();
            } finally {
                writeLock.unlock();
            }
        }
    };

    /**
     * Loads stored credentials and keys. Any load or decode error is printed and leaves a partial
     * set, which the isLoggedIn check below clears.
     */
    public WebSocketApi(Context context, CryptoManager keyStorage, String id, String platform) {
        this.mContext = Preconditions.checkNotNull(context);
        this.mId = Preconditions.checkNotNull(id);
        this.platform = platform == null ? "Android" : platform;
        mWebSocketFactory = new WebSocketFactory();
        // Socket connections give up after 5 s, and the server's host name is checked against its
        // certificate.
        mWebSocketFactory.setConnectionTimeout(5000);
        mWebSocketFactory.setVerifyHostname(true);
        mCredentialStore = new CredentialStore(context, keyStorage);
        mScheduler = Executors.newSingleThreadScheduledExecutor(threadFactory);
        pendingResponses = new ConcurrentHashMap<>();
        mApiClient = new ApiClient();
        mConnectivityReceiver = new ConnectivityReceiver();
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True when the app is built debuggable; only the logger level depends on it.
        final boolean DEBUG = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        mLogger = new Log("WebSocketApi");
        mLogger.setLogLevel(DEBUG ? 3 : 4);
        try {
            userGuid = mCredentialStore.getUserId();
            password = mCredentialStore.getPassword();
            String publicKeyEncoded = mCredentialStore.getPublicKey();
            String privateKeyEncoded = mCredentialStore.getPrivateKey();
            if (!TextUtils.isEmpty(publicKeyEncoded) && !TextUtils.isEmpty(privateKeyEncoded)) {
                PublicKey publicKey = CryptoUtils.decodePublicRsaKey(publicKeyEncoded);
                PrivateKey privateKey = CryptoUtils.decodePrivateRsaKey(privateKeyEncoded);
                keyPair = new KeyPair(publicKey, privateKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If any one of user id, password and key pair is missing, all three are cleared, so the
        // object starts either fully logged in or fully logged out.
        if (!isLoggedIn()) {
            userGuid = null;
            password = null;
            keyPair = null;
        }
    }

    /**
     * Read at update, session and auth events without synchronization; when it is null, pushed
     * updates are neither delivered nor acked.
     */
    @Override
    public void setListener(BackendApi.Listener listener) {
        mListener = listener;
    }

    /**
     * Null until authentication succeeds and again after the socket starts closing.
     */
    @Override
    public BackendSession getSession() {
        return mSession;
    }

    /**
     * Must be called once while logged in and inactive. It connects straight away even when
     * offline; an offline failure is not retried until the receiver sees the network return.
     */
    @Override
    public void activate() {
        mLogger.d("activate");
        Preconditions.checkState(!isActive());
        Preconditions.checkState(isLoggedIn());
        Preconditions.checkState(mConnectTask == null);
        mActive = true;
        // Reading connectivity before registering means a broadcast that reports the current state
        // changes nothing in onReceive and cannot start a second connect.
        mConnectivityReceiver.refreshConnectivity();
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mContext.registerReceiver(mConnectivityReceiver, filter);
        connect();
    }

    /**
     * If a queued disconnect can still be cancelled, the existing socket is kept and no connect
     * task is created. Otherwise a fresh ConnectTask with the minimum delay is submitted to run as
     * soon as the scheduler is free.
     */
    private void connect() {
        mLogger.d("connect");
        Preconditions.checkState(isActive());
        Preconditions.checkState(isLoggedIn());
        Preconditions.checkState(mConnectTask == null);
        boolean disconnectCancelled = false;
        if (mDisconnectTask != null) {
            // A false result means the disconnect already ran or is running, so a new connection
            // is needed.
            disconnectCancelled = mDisconnectTask.cancel(false);
            mDisconnectTask = null;
        }
        if (!disconnectCancelled) {
            ConnectTask runnable = new ConnectTask();
            mConnectTask = new CancellableFutureTask(runnable);
            mScheduler.submit(mConnectTask);
        }
    }

    /**
     * Stops connectivity reactions first. The socket is closed only if a connect task exists; when
     * a cancelled disconnect left the socket open with no task, nothing is closed here.
     */
    @Override
    public void deactivate() {
        mLogger.d("deactivate");
        Preconditions.checkState(isActive());
        mActive = false;
        mContext.unregisterReceiver(mConnectivityReceiver);
        if (mConnectTask != null) {
            disconnect();
        }
    }

    /**
     * A connect cancelled before it ran opened nothing, so nothing is queued. If it is running or
     * has finished, a disconnect is queued behind it on the scheduler, which closes whatever
     * socket it produced.
     */
    private void disconnect() {
        mLogger.d("disconnect");
        if (mConnectTask != null) {
            boolean connectCancelled = mConnectTask.cancel(false);
            mConnectTask = null;
            if (!connectCancelled) {
                mDisconnectTask = new CancellableFutureTask(mDisconnectRunnable);
                mScheduler.submit(mDisconnectTask);
            }
        }
    }

    @Override
    public boolean isActive() {
        return mActive;
    }

    /**
     * Only stores credentials and does not connect. An existing key pair is kept, so the same
     * public key is sent on later logins; a new RSA pair is made only when none exists, and all
     * four values are persisted.
     */
    @Override
    public void login(String userId, String password) {
        mLogger.d("login: " + userId);
        this.userGuid = Preconditions.checkNotNull(userId);
        this.password = Preconditions.checkNotNull(password);

        if (keyPair == null) {
            keyPair = CryptoUtils.genRsaKeyPair();
        }
        String publicKey = CryptoUtils.encodeKey(keyPair.getPublic());
        String privateKey = CryptoUtils.encodeKey(keyPair.getPrivate());
        mCredentialStore.saveCredentials(userGuid, password, publicKey, privateKey);
    }

    /**
     * Deactivating first stops reconnects and queues the socket close before the credentials are
     * cleared from memory and from the store.
     */
    @Override
    public void logout() {
        mLogger.d("logout");
        if (isActive()) {
            deactivate();
        }
        userGuid = null;
        password = null;
        keyPair = null;
        mCredentialStore.clearCredentials();
    }

    /**
     * True only when all three credentials are present.
     */
    @Override
    public boolean isLoggedIn() {
        return userGuid != null && password != null && keyPair != null;
    }

    /**
     * Like the other public calls, this goes through request, so it fails with "not connected"
     * before a socket exists and waits while a connect or disconnect holds the write lock.
     */
    @Override
    public UserInfo getUserInfo() throws RequestException {
        return request(new Request2<UserInfoResponse, UserInfo>() {
            @Override
            public UserInfo toResult(UserInfoResponse userInfoResponse) {
                return new UserInfoImpl(userInfoResponse.userInfo);
            }

            @Override
            public String buildRequest(String requestId) {
                return mApiClient.getUserInfo(requestId);
            }

            @Override
            public UserInfoResponse parseBody(JsonElement body) {
                return mApiClient.parseUserInfo(body);
            }
        });
    }

    /**
     * Fire-and-forget update of the user's profile; only a non-2xx reply is reported, as a
     * StatusException.
     */
    @Override
    public void setUserInfo(final UserInfoOut info) throws RequestException {
        request(new SimpleRequest<Void, Void>() {

            @Override
            public String buildRequest(String requestId) {
                UserProfile request = new UserProfile(info);
                return mApiClient.updateUserInfo(requestId, request);
            }
        });
    }

    /**
     * Fails if the reply has no contacts list; each contact is wrapped as ContactDataImpl.
     */
    @Override
    public Collection<ContactData> getContactList() throws RequestException {
        return request(new Request2<ContactListResponse, Collection<ContactData>>() {

            @Override
            public Collection<ContactData> toResult(ContactListResponse response) {
                Collection<Contact> contacts = Preconditions.checkNotNull(response.contacts);
                return CollectionUtils.transformNullable(contacts, new CollectionUtils.Transformer() {

                    @Override
                    public Object apply(Object contact) {
                        return toContactData((Contact) contact);
                    }

                    public ContactData toContactData(Contact contact) {
                        return new ContactDataImpl(contact);
                    }
                });
            }

            @Override
            public String buildRequest(String requestId) {
                return mApiClient.getContactList(requestId);
            }

            @Override
            public ContactListResponse parseBody(JsonElement json) {
                return mApiClient.parseContactList(json);
            }
        });
    }

    /**
     * Every requested id ends with an entry. Reply lists are applied in the order added, notFound,
     * errors, so an id in several lists keeps the last one, and a requested id missing from every
     * list defaults to Error. For example, ids {a, b} with reply added=[a] gives a=Added and
     * b=Error. Ids that the reply lists but were not requested stay in the map.
     */
    @Override
    public AddContactsResult addContacts(final Collection<String> contactIds) throws RequestException {
        return request(new Request2<com.sellerio.sdk.backend.websocket.payload.AddContactsResult, AddContactsResult>() {

            @Override
            public AddContactsResult toResult(com.sellerio.sdk.backend.websocket.payload.AddContactsResult addResponse) {
                int size = contactIds.size();
                Map<String, AddContactResult> map = new HashMap<>(size);
                if (addResponse.added != null) {
                    for (Contact contact : addResponse.added) {
                        ContactDataImpl contactData = new ContactDataImpl(contact);
                        map.put(contact.contactId, new AddContactResultImpl.Added(contactData));
                    }
                }
                if (addResponse.notFound != null) {
                    for (String contactId : addResponse.notFound) {
                        map.put(contactId, new AddContactResultImpl.NotFound());
                    }
                }
                if (addResponse.errors != null) {
                    for (String contactId : addResponse.errors) {
                        map.put(contactId, new AddContactResultImpl.Error());
                    }
                }
                for (String contactId : contactIds) {
                    AddContactResult result = map.get(contactId);
                    if (result == null) {
                        map.put(contactId, new AddContactResultImpl.Error());
                    }
                }
                return new AddContactsResultImpl(map);
            }

            @Override
            public String buildRequest(String requestId) {
                AddContactsRequest request = new AddContactsRequest(contactIds);
                return mApiClient.addContacts(requestId, request);
            }

            @Override
            public com.sellerio.sdk.backend.websocket.payload.AddContactsResult parseBody(JsonElement json) {
                return mApiClient.parseAddContacts(json);
            }
        });
    }

    /**
     * Same rules as addContacts: errors override deleted for the same id, and a requested id
     * absent from both lists is reported as Error.
     */
    @Override
    public DeleteContactsResult deleteContacts(final Collection<String> contactIds) throws RequestException {
        return request(new Request2<com.sellerio.sdk.backend.websocket.payload.DeleteContactsResult, DeleteContactsResult>() {

            @Override
            public DeleteContactsResult toResult(com.sellerio.sdk.backend.websocket.payload.DeleteContactsResult delResponse) {
                int size = contactIds.size();
                Map<String, DeleteContactResult> map = new HashMap<>(size);
                if (delResponse.deleted != null) {
                    for (String contactId : delResponse.deleted) {
                        map.put(contactId, new DeleteContactResultImpl.Deleted());
                    }
                }
                if (delResponse.errors != null) {
                    for (String contactId : delResponse.errors) {
                        map.put(contactId, new DeleteContactResultImpl.Error());
                    }
                }
                for (String contactId : contactIds) {
                    DeleteContactResult result = map.get(contactId);
                    if (result == null) {
                        map.put(contactId, new DeleteContactResultImpl.Error());
                    }
                }
                return new DeleteContactsResultImpl(map);
            }

            @Override
            public String buildRequest(String requestId) {
                DeleteContactsRequest request = new DeleteContactsRequest(contactIds);
                return mApiClient.deleteContacts(requestId, request);
            }

            @Override
            public com.sellerio.sdk.backend.websocket.payload.DeleteContactsResult parseBody(JsonElement json) {
                return mApiClient.parseDeleteContacts(json);
            }
        });
    }

    /**
     * Keyed by each customization's contact id. Reply lists apply in the order updated, notFound,
     * errors, and any id missing from the reply is reported as Error.
     */
    @Override
    public CustomizeContactsResult customizeContacts(final Collection<ContactCustomizations> contactCustomizations) throws RequestException {
        return request(new Request2<ContactsUpdateResult, CustomizeContactsResult>() {

            @Override
            public CustomizeContactsResult toResult(ContactsUpdateResult updateResponse) {
                int size = contactCustomizations.size();
                Map<String, CustomizeContactResult> map = new HashMap<>(size);
                if (updateResponse.updated != null) {
                    for (String contactId : updateResponse.updated) {
                        map.put(contactId, new CustomizeContactResultImpl.Updated());
                    }
                }
                if (updateResponse.notFound != null) {
                    for (String contactId : updateResponse.notFound) {
                        map.put(contactId, new CustomizeContactResultImpl.NotFound());
                    }
                }
                if (updateResponse.errors != null) {
                    for (String contactId : updateResponse.errors) {
                        map.put(contactId, new CustomizeContactResultImpl.Error());
                    }
                }
                for (ContactCustomizations customization : contactCustomizations) {
                    String contactId = customization.getContactId();
                    CustomizeContactResult result = map.get(contactId);
                    if (result == null) {
                        map.put(contactId, new CustomizeContactResultImpl.Error());
                    }
                }
                return new CustomizeContactsResultImpl(map);
            }

            @Override
            public String buildRequest(String requestId) {
                Collection<ContactCustomization> customization = toContactCustomizationRequests(contactCustomizations);
                ContactCustomizationsRequest request = new ContactCustomizationsRequest(customization);
                return mApiClient.updateContactCustomizations(requestId, request);
            }

            @Override
            public ContactsUpdateResult parseBody(JsonElement json) {
                return mApiClient.parseContactsUpdate(json);
            }
        });
    }

    /**
     * Maps each public customization to its request payload in the same order.
     */
    private static Collection<ContactCustomization> toContactCustomizationRequests(Collection<ContactCustomizations> contactCustomizations) {
        return CollectionUtils.transformNullable(contactCustomizations, new CollectionUtils.Transformer() {

            @Override
            public Object apply(Object input) {
                return toRequest((ContactCustomizations) input);
            }

            public ContactCustomization toRequest(ContactCustomizations customization) {
                return new ContactCustomization(customization);
            }
        });
    }

    /**
     * The reply gives only the id, creation time and added users. Owner, name and user limit are
     * filled in locally from the logged-in user id and the arguments, and members without a guid
     * are left out.
     */
    @Override
    public ChatDataWithMembers createChat(final String chatName, final Collection<String> users, final int bufferSize) throws RequestException {
        return request(new Request2<ChatCreated, ChatDataWithMembers>() {

            @Override
            public ChatDataWithMembers toResult(ChatCreated created) {
                ChatInfo chatInfo = new ChatInfo();
                chatInfo.chatId = Preconditions.checkNotNull(created.chatId);
                chatInfo.ownerId = userGuid;
                chatInfo.chatName = chatName;
                chatInfo.userLimit = bufferSize;
                chatInfo.creationTime = created.creationTime;
                chatInfo.users = ChatBuddy.filterWithGuid(created.addedUsers);
                return new ChatWithMembersDataImpl(chatInfo);
            }

            @Override
            public String buildRequest(String requestId) {
                ChatCreateRequest request = new ChatCreateRequest(chatName, users, bufferSize);
                return mApiClient.createChat(requestId, request);
            }

            @Override
            public ChatCreated parseBody(JsonElement json) {
                return mApiClient.parseChatCreated(json);
            }
        });
    }

    /**
     * Only a non-2xx reply is reported; the reply body is ignored.
     */
    @Override
    public void deleteChat(final String chatId) throws RequestException {
        request(new SimpleRequest<Void, Void>() {

            @Override
            public String buildRequest(String requestId) {
                ChatIdRequest request = new ChatIdRequest(chatId);
                return mApiClient.deleteChat(requestId, request);
            }
        });
    }

    /**
     * Fails if the reply has no addedUsers list; added users without a guid are filtered out
     * before wrapping.
     */
    @Override
    public Collection<ChatMemberData> addChatMembers(final String chatId, final Collection<String> userIds) throws RequestException {
        return request(new Request2<AddedUsersResponse, Collection<ChatMemberData>>() {

            @Override
            public Collection<ChatMemberData> toResult(AddedUsersResponse response) {
                List<ChatBuddy> users = Preconditions.checkNotNull(response.addedUsers);
                return CollectionUtils.transform(users, new CollectionUtils.Transformer() {

                    @Override
                    public Object apply(Object input) {
                        return toChatMemberData((ChatBuddy) input);
                    }

                    public ChatMemberData toChatMemberData(ChatBuddy buddy) {
                        return new ChatMemberDataImpl(buddy);
                    }
                }, new CollectionUtils.Predicate() {

                    @Override
                    public boolean test(Object member) {
                        return hasGuid((ChatBuddy) member);
                    }

                    public boolean hasGuid(ChatBuddy user) {
                        return user.guid != null;
                    }
                });
            }

            @Override
            public String buildRequest(String requestId) {
                AddUsersRequest request = new AddUsersRequest(userIds);
                return mApiClient.addChatUsers(requestId, chatId, request);
            }

            @Override
            public AddedUsersResponse parseBody(JsonElement json) {
                return mApiClient.parseAddedUsers(json);
            }
        });
    }

    /**
     * Removes the given users from the chat; the reply body is ignored.
     */
    @Override
    public void deleteChatMembers(final String chatId, final Collection<String> userIds) throws RequestException {
        request(new SimpleRequest<Void, Void>() {

            @Override
            public String buildRequest(String requestId) {
                RemoveUsersRequest request = new RemoveUsersRequest(userIds);
                return mApiClient.removeChatUsers(requestId, chatId, request);
            }
        });
    }

    /**
     * Wraps the reply's branding as the company info.
     */
    @Override
    public CompanyInfo getCompanyInfo() throws RequestException {
        return request(new Request2<ContactBranding, CompanyInfo>() {

            @Override
            public CompanyInfo toResult(ContactBranding branding) {
                return new CompanyInfoDataImpl(branding);
            }

            @Override
            public String buildRequest(String requestId) {
                return mApiClient.getCompanyInfo(requestId);
            }

            @Override
            public ContactBranding parseBody(JsonElement json) {
                return mApiClient.parseCompanyInfo(json);
            }
        });
    }

    /**
     * Returns null unless the reply has a positive versionCode, a version name and a download URL.
     * A null urlScheme sends no branch request at all.
     */
    @Override
    public AppUpdate checkForUpdates(final String urlScheme) throws RequestException {
        return request(new Request2<AppVersion, AppUpdate>() {

            @Override
            public AppUpdate toResult(AppVersion version) {
                return version.versionCode > 0 && !TextUtils.isEmpty(version.versionName) && !TextUtils.isEmpty(version.downloadUrl) ? new AppUpdateImpl(version.versionCode, version.versionName, Uri.parse(version.downloadUrl), version.description) : null;
            }

            @Override
            public String buildRequest(String requestId) {
                BranchRequest request = urlScheme != null ? new BranchRequest(urlScheme) : null;
                return mApiClient.getUpdates(requestId, request);
            }

            @Override
            public AppVersion parseBody(JsonElement json) {
                return mApiClient.parseAppVersion(json);
            }
        });
    }

    /**
     * Each raw session key is sent hex-encoded together with a signature of that hex text made
     * with the account's private key, so it must run while logged in.
     */
    @Override
    public void uploadKeys(final Collection<byte[]> sessionKeys, final boolean endToEnd) throws RequestException {
        request(new SimpleRequest<Void, Void>() {

            @Override
            public String buildRequest(String requestId) {
                List<SessionKey> keys = CollectionUtils.transform(sessionKeys, new CollectionUtils.Transformer() {

                    @Override
                    public Object apply(Object input) {
                        return toSessionKey((byte[]) input);
                    }

                    public SessionKey toSessionKey(byte[] key) {
                        SessionKey sessionKey = new SessionKey();
                        sessionKey.key = Hex.encodeHexString(key);
                        sessionKey.sign = sign(sessionKey.key);
                        return sessionKey;
                    }
                });

                return mApiClient.setKeys(requestId, keys, endToEnd);
            }
        });
    }

    /**
     * Asks the server to create a session with the peer; the outcome arrives later as a pushed
     * session-created update.
     */
    @Override
    public void requestSession(final String peerGuid) throws RequestException {
        request(new SimpleRequest<Void, Void>() {

            @Override
            public String buildRequest(String requestId) {
                GuidRequest request = new GuidRequest(peerGuid);
                return mApiClient.createSession(requestId, request);
            }
        });
    }

    /**
     * Sends a typing notice for the chat; the reply body is ignored.
     */
    @Override
    public void sendTyping(final String chatId) throws RequestException {
        request(new SimpleRequest<Void, Void>() {

            @Override
            public String buildRequest(String requestId) {
                return mApiClient.setTyping(requestId, chatId);
            }
        });
    }

    /**
     * googleId and region must be non-null; the checks run inside buildRequest, after the request
     * id is registered, and send's finally removes that id again if they fail.
     */
    @Override
    public void registerDevice(final String googleId, final String region, final int appVersion, final int protocolVersion) throws RequestException {
        request(new SimpleRequest<Void, Void>() {

            @Override
            public String buildRequest(String requestId) {
                LoginRequest request = new LoginRequest();
                request.token = Preconditions.checkNotNull(googleId);
                request.locale = Preconditions.checkNotNull(region);
                request.versionClient = appVersion;
                request.versionProto = protocolVersion;
                return mApiClient.registerDevice(requestId, request);
            }
        });
    }

    /**
     * Unregisters this device; the reply body is ignored.
     */
    @Override
    public void deleteDevice() throws RequestException {
        request(new SimpleRequest<Void, Void>() {

            @Override
            public String buildRequest(String requestId) {
                return mApiClient.unregisterDevice(requestId);
            }
        });
    }

    /**
     * A reply without a chats list gives an empty collection. Each chat's users list is filtered
     * in place to members with a guid before wrapping.
     */
    @Override
    public Collection<ChatDataWithMembers> getChats() throws RequestException {
        return request(new Request2<ChatsResponse, Collection<ChatDataWithMembers>>() {

            @Override
            public Collection<ChatDataWithMembers> toResult(ChatsResponse response) {
                return response.chats != null ? CollectionUtils.transformNullable(response.chats, new CollectionUtils.Transformer() {

                    @Override
                    public Object apply(Object chat) {
                        return toChatWithMembers((ChatInfo) chat);
                    }

                    public ChatDataWithMembers toChatWithMembers(ChatInfo chat) {
                        chat.users = ChatBuddy.filterWithGuid(chat.users);
                        return new ChatWithMembersDataImpl(chat);
                    }
                }) : Collections.emptyList();
            }

            @Override
            public String buildRequest(String requestId) {
                return mApiClient.getChats(requestId);
            }

            @Override
            public ChatsResponse parseBody(JsonElement json) {
                return mApiClient.parseChats(json);
            }
        });
    }

    /**
     * Wraps the reply's chatInfo without filtering its members.
     */
    @Override
    public ChatData getChat(final String chatId) throws RequestException {
        return request(new Request2<ChatInfoResponse, ChatData>() {

            @Override
            public ChatData toResult(ChatInfoResponse response) {
                return new ChatDataImpl(response.chatInfo);
            }

            @Override
            public String buildRequest(String requestId) {
                return mApiClient.getChatInfo(requestId, chatId);
            }

            @Override
            public ChatInfoResponse parseBody(JsonElement json) {
                return mApiClient.parseChatInfo(json);
            }
        });
    }

    /**
     * Sends the chat's new name; the reply body is ignored.
     */
    @Override
    public void customizeChat(final String chatId, final ChatCustomizations customizations) throws RequestException {
        request(new SimpleRequest<Void, Void>() {

            @Override
            public String buildRequest(String requestId) {
                ChatNameUpdate request = new ChatNameUpdate(customizations);
                return mApiClient.updateChatName(requestId, chatId, request);
            }
        });
    }

    /**
     * Only members with a guid are returned.
     */
    @Override
    public Collection<ChatMemberData> getChatMembers(final String id) throws RequestException {
        return request(new Request2<ChatBuddiesResponse, Collection<ChatMemberData>>() {

            @Override
            public Collection<ChatMemberData> toResult(ChatBuddiesResponse response) {
                return CollectionUtils.transformNullable(ChatBuddy.filterWithGuid(response.chatBuddies), new CollectionUtils.Transformer() {

                    @Override
                    public Object apply(Object input) {
                        return toChatMemberData((ChatBuddy) input);
                    }

                    public ChatMemberData toChatMemberData(ChatBuddy input) {
                        return new ChatMemberDataImpl(input);
                    }
                });
            }

            @Override
            public String buildRequest(String requestId) {
                return mApiClient.getChatUsers(requestId, id);
            }

            @Override
            public ChatBuddiesResponse parseBody(JsonElement json) {
                return mApiClient.parseChatBuddies(json);
            }
        });
    }

    /**
     * Sends the online flag; the reply body is ignored.
     */
    @Override
    public void setOnline(final boolean online) throws RequestException {
        request(new SimpleRequest<Void, Void>() {

            @Override
            public String buildRequest(String requestId) {
                return mApiClient.setOnline(requestId, online);
            }
        });
    }

    /**
     * Sends up to ten messages in one block and returns their server ids in the order of the input
     * list. An empty list sends an empty block and expects zero results.
     */
    @Override
    public List<String> sendMessages(final List<OutgoingMessageData> messages) throws RequestException {
        final int size = messages.size();
        Preconditions.checkState(size >= 0 && size <= 10);
        // Holds the read lock itself and calls sendMessageBlock, which calls send directly, so the
        // batch cannot overlap a connect or disconnect.
        readLock.lock();
        try {
            long clientTime = System.currentTimeMillis();
            Map<String, Integer> hashMap = new HashMap(size);
            List<SendMessagesRequest> requests = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                // Each message gets a random client hash mapped to its index; the server echoes
                // the hash, which is how each result is matched to its message.
                final String clientHash = UUID.randomUUID().toString();
                hashMap.put(clientHash, i);
                OutgoingMessageData message = messages.get(i);
                String chatId = message.getId();
                String addTime = message.getChatId();
                Collection<MemberMessageText> contents = MemberMessageText.fromMemberTexts(message.getContent());
                requests.add(new SendMessagesRequest(contents, addTime, clientHash, clientTime, chatId));
            }
            // All messages share one client time taken before the loop.
            List<MessageRef> refs = sendMessageBlock(requests, null).result.messages;
            if (refs == null) {
                throw new RuntimeException("invalid server response: result is null");
            }
            int resultCount = refs.size();
            // The reply must hold exactly one ref per message. A short or long reply fails the
            // whole call, even though the server may already have stored some of the messages.
            if (resultCount != size) {
                throw new RuntimeException("invalid server response: result count is " + resultCount + " but expected count is " + size);
            }
            // Results may come back in any order; each id goes to the position of its request.
            List<String> messageIds = new ArrayList<>(Collections.<String>nCopies(size, null));
            for (MessageRef ref : refs) {
                if (TextUtils.isEmpty(ref.messageId)) {
                    throw new RuntimeException("invalid server response: no message id");
                }
                // For example, hashes h0 for index 0 and h1 for index 1 with a reply of [h1:id2,
                // h0:id1] give [id1, id2]; a hash that was not sent fails the call.
                Integer index = hashMap.get(ref.clientHash);
                if (index == null) {
                    throw new RuntimeException("invalid server response: unknown hash: " + ref.clientHash);
                }
                messageIds.set(index, ref.messageId);
            }
            return messageIds;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Sends outgoing messages and status acks together in one events payload; a null collection is
     * sent as empty. The reply must parse to a non-null result, so a 2xx reply without a body
     * fails the check.
     */
    private OutgoingEventsResponse sendMessageBlock(final Collection<SendMessagesRequest> messageBlocks, final Collection<MessageStatusRequest> acks) throws RequestException {
        return Preconditions.checkNotNull(send(new Request2<OutgoingEventsResponse, OutgoingEventsResponse>() {

            @Override
            public OutgoingEventsResponse toResult(OutgoingEventsResponse messageBlock) {
                return messageBlock;
            }

            @Override
            public String buildRequest(String requestId) {
                Collection<SendMessagesRequest> messages = messageBlocks != null ? messageBlocks : Collections.<SendMessagesRequest>emptySet();
                Collection<MessageStatusRequest> ack = acks != null ? acks : Collections.<MessageStatusRequest>emptySet();
                // Stamped when the request is built, so a retry by the caller gets a new time.
                long clientTime = System.currentTimeMillis();
                OutgoingEvents events = new OutgoingEvents(messages, ack, clientTime);
                OutgoingEventsWrapper eventsPayload = new OutgoingEventsWrapper(events);
                return mApiClient.sendMessages(requestId, eventsPayload);
            }

            @Override
            public OutgoingEventsResponse parseBody(JsonElement json) {
                return mApiClient.parseOutgoingEvents(json);
            }
        }));
    }

    /**
     * Marks messages as read by sending "read" acks; null ids are skipped, and nothing is sent
     * when none are left.
     */
    @Override
    public void sendMessagesRead(Collection<String> ids) throws RequestException {
        readLock.lock();
        try {
            ArrayList statuses = new ArrayList(ids.size());
            for (String id : ids) {
                if (id != null) {
                    statuses.add(new MessageStatusRequest(id, "read"));
                }
            }
            if (!statuses.isEmpty()) {
                sendMessageBlock(null, statuses);
            }
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Uses ANDROID_ID, falls back to Build.SERIAL, and then to "unknown"; the connect task hashes
     * the result before sending it.
     */
    @SuppressLint({"HardwareIds"})
	private static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        if (deviceId == null) {
            deviceId = Build.SERIAL;
        }
        if (deviceId == null) {
            return "unknown";
        }
        return deviceId;
    }

    /**
     * Signs with SHA256withRSA using the account's private key and returns the signature as hex;
     * the input here is always hex text, so the default charset of getBytes does not change the
     * bytes.
     */
    private String sign(String data) {
        Preconditions.checkState(keyPair != null);
        byte[] raw = data.getBytes();
        PrivateKey privateKey = keyPair.getPrivate();
        byte[] signBytes = CryptoUtils.sign(raw, privateKey, "SHA256withRSA");
        return Hex.encodeHexString(signBytes);
    }

    /**
     * Entry point for the public calls. The read lock lets many requests run at once, but each
     * waits while a connect or disconnect holds the write lock.
     */
    private <TResponseBody, TResult> TResult request(Request2<TResponseBody, TResult> request) throws RequestException {
        readLock.lock();
        try {
            return send(request);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Wakes waiters before clearing the dedup set and the session, so no request keeps waiting on
     * a connection that is gone.
     */
    private void resetSession() {
        failPendingResponses();
        delivered.clear();
        mSession = null;
    }

    // Wakes up every waiting request so it fails with "no response".
    private void failPendingResponses() {
        // Each notified slot still holds null, which is how send tells a woken-up failure from a
        // real reply; the map is cleared afterwards, and send's own remove then finds nothing.
        for (Map.Entry<String, AtomicReference<RequestRecord>> entry : pendingResponses.entrySet()) {
            AtomicReference<RequestRecord> ref = entry.getValue();
            synchronized (ref) {
                ref.notify();
            }
        }
        pendingResponses.clear();
    }

    /**
     * Called with the read or write lock held by its caller. It registers a slot, sends, waits up
     * to REQUEST_TIMEOUT, and then turns the reply into an exception, null or a typed result.
     */
    private <TResponseBody, TResult> TResult send(Request2<TResponseBody, TResult> request) throws RequestException {
        WebSocket localConnection = mConnection;
        // The socket is read without a lock; a null socket fails at once, and the check is
        // repeated before sending in case it closed meanwhile.
        if (localConnection == null) {
            throw new CommunicationException("not connected");
        }
        String requestId = UUID.randomUUID().toString();
        final AtomicReference<RequestRecord> ref = new AtomicReference();
        // The slot is registered before the text goes out, so even an instant reply finds its
        // waiter.
        pendingResponses.put(requestId, ref);
        try {
            String requestBody = request.buildRequest(requestId);
            // The monitor is held from sending until wait releases it, and the listener must take
            // the same monitor before notifying, so the reply cannot be signalled before the wait
            // starts.
            synchronized (ref) {
                if (mConnection == null) {
                    throw new CommunicationException("not connected");
                }
                mConnection.sendText(requestBody);
                try {
                    // A timeout, a wakeup from failPendingResponses and a spurious wakeup all
                    // leave the slot empty and end in "no response".
                    ref.wait(REQUEST_TIMEOUT);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            RequestRecord record = ref.get();
            if (record == null) {
                mLogger.d("no response: " + requestBody);
                throw new CommunicationException("no response");
            }
            // Any status outside 200..299 becomes a StatusException carrying the server's error
            // text when a body exists. For example, 404 with a body gives NOT_FOUND plus the
            // parsed message.
            if (record.statusCode < 200 || record.statusCode >= 300) {
                String message = record.body != null ? mApiClient.parseError(record.body).error : null;
                StatusException.Status status = toStatus(record.statusCode);
                throw new StatusException(status, message);
            } else if (record.body == null) {
                return null;
            } else {
                TResponseBody responseBody = request.parseBody(record.body);
                if (responseBody == null) {
                    return null;
                }
                return request.toResult(responseBody);
            }
        } finally {
            // The slot is removed on every path, so a late reply for this id finds no waiter and
            // is dropped.
            pendingResponses.remove(requestId);
        }
    }

    /**
     * Maps the handled HTTP codes to statuses; any other code, for example 418 or 503, becomes
     * OTHER. It is only reached for non-2xx replies.
     */
    private static StatusException.Status toStatus(int code) {
        StatusException.Status status;
        switch (code) {
            case 401:
                status = StatusException.Status.UNAUTHORIZED;
                break;
            case 403:
                status = StatusException.Status.NOT_PERMITTED;
                break;
            case 404:
                status = StatusException.Status.NOT_FOUND;
                break;
            case 409:
                status = StatusException.Status.CONFLICT;
                break;
            case 500:
                status = StatusException.Status.INTERNAL_SERVER_ERROR;
                break;
            default:
                status = StatusException.Status.OTHER;
                break;
        }
        return status;
    }

    /**
     * Runs on the scheduler under the read lock. Acks go out in one block after the listener
     * returns, and send blocks the scheduler thread until the ack reply arrives.
     */
    private void processUpdates(JsonElement root) throws Exception {
        IncomingEventsResponse response = mApiClient.parseIncomingEvents(root);
        // With no listener the batch is neither delivered nor acked.
        if (mListener != null) {
            List<MessageStatusRequest> acks = dispatchUpdates(response.incomingEvents, mListener, delivered);
            if (!acks.isEmpty()) {
                sendMessageBlock(null, acks);
            }
        }
    }

    /**
     * Converts all three kinds against the shared delivered set and calls the listener once per
     * batch. It then builds "delivered" acks for every event in the batch that has an id,
     * including duplicates and events that failed conversion.
     */
    private List<MessageStatusRequest> dispatchUpdates(IncomingEvents updates,
                                                 BackendApi.Listener listener,
                                                 Set<String> delivered) {
        Collection<ChatMessage> messages = updates.messages != null ? updates.messages : Collections.<ChatMessage>emptySet();
        Collection<SocketEvent> infos = updates.info != null ? updates.info : Collections.<SocketEvent>emptySet();
        Collection<MessageStatusEvent> statuses = updates.statuses != null ? updates.statuses : Collections.<MessageStatusEvent>emptySet();
        Collection<IncomingMessageUpdate> messageUpdates = messageUpdateConverter.convertAll(messages, delivered);
        Collection<MessageStatusUpdate> statusUpdates = statusUpdateConverter.convertAll(statuses, delivered);
        Collection<InfoMessageUpdate> infoUpdates = infoUpdateConverter.convertAll(infos, delivered);
        // The listener is skipped when every event in the batch was a duplicate or was rejected.
        if (!(messageUpdates.isEmpty() && statusUpdates.isEmpty() && infoUpdates.isEmpty())) {
            listener.onUpdates(messageUpdates, statusUpdates, infoUpdates);
        }
        // Acks are built only after onUpdates returns; if the listener throws, the exception
        // reaches the scheduler task and the batch is not acked.
        List<MessageStatusRequest> acks = new ArrayList<>();
        addDeliveredAcks(messages, acks);
        addDeliveredAcks(infos, acks);
        addDeliveredAcks(statuses, acks);
        return acks;
    }

    /**
     * Events without an id are neither acked nor delivered, because convertAll also skips them.
     */
    private static <TUpdate extends Identifiable> void addDeliveredAcks(Collection<TUpdate> updates,
                                                                        Collection<MessageStatusRequest> acks) {
        for (TUpdate update : updates) {
            String id = update.getId();
            if (id != null) {
                acks.add(new MessageStatusRequest(id, "delivered"));
            }
        }
    }

    /**
     * Returns cached credentials while they are unexpired. Otherwise it fetches new ones over the
     * socket, using send directly because the read lock is already held here.
     */
    @Override
    public AmazonCredentials getDirectoryCredentials(final String directoryId) throws Exception {
        readLock.lock();
        try {
            // The fast path reads the concurrent map without taking credentialsLock.
            AmazonCredentials cached = directoryCredentials.get(directoryId);
            if (cached != null && !cached.isExpired()) {
                return cached;
            }
            synchronized (credentialsLock) {
                // Checked again under the lock so that callers who waited on the lock reuse the
                // credentials the first caller just fetched instead of fetching again.
                cached = directoryCredentials.get(directoryId);
                if (cached == null || cached.isExpired()) {
                    Credentials credentials = fetchCredentials(directoryId);
                    cached = new AmazonCredentials(credentials.accessId, credentials.secretId, credentials.sessionToken);
                    directoryCredentials.put(directoryId, cached);
                }
            }
            return cached;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Fetches temporary access credentials for one directory; the caller must hold the read lock.
     */
    private Credentials fetchCredentials(final String directoryId) throws RequestException {
        return send(new Request2<CredentialsResponse, Credentials>() {

            @Override
            public Credentials toResult(CredentialsResponse credentialsResponse) {
                return credentialsResponse.credentials;
            }

            @Override
            public String buildRequest(String requestId) {
                return mApiClient.getAmazonCredentials(requestId, directoryId);
            }

            @Override
            public CredentialsResponse parseBody(JsonElement body) {
                return mApiClient.parseCredentials(body);
            }
        });
    }
}
