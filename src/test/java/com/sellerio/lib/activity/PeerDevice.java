package com.sellerio.lib.activity;

import android.util.Base64;

import com.sellerio.lib.core.KeyStore;
import com.sellerio.lib.data.model.AccountData;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.packet.EncryptedPacket;
import com.sellerio.lib.packet.Packet;
import com.sellerio.lib.packet.codec.ConversationPacket;
import com.sellerio.lib.packet.codec.Decryptor;
import com.sellerio.lib.packet.codec.PacketCodec;
import com.sellerio.lib.packet.codec.SessionCipher;
import com.sellerio.sdk.backend.BackendApi;
import com.sellerio.sdk.backend.MemberText;
import com.sellerio.sdk.backend.OutgoingMessageData;
import com.sellerio.sdk.backend.updates.IncomingMessageUpdate;
import com.sellerio.sdk.backend.updates.InfoMessageUpdate;
import com.sellerio.sdk.backend.updates.MessageStatusUpdate;
import com.sellerio.sdk.backend.updates.SessionCreatedUpdate;
import com.sellerio.sdk.backend.websocket.WebSocketApi;
import com.sellerio.sdk.crypto.CryptoManagerImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other side of a chat: a device built from the app's own backend client, key store and packet codec. It
 * takes each session the app opens with it, and reads and seals packets with that session's keys.
 */
final class PeerDevice {
    final WebSocketApi api;
    /** Its keys stay out of the app's stored settings, where AppSettings would write them. */
    private final KeyStore keys = KeyStore.forSettings(new AppSettings(new ArrayList<AccountData>()) {
        @Override public void setCryptoState(byte[] state) {}
    });
    private final BlockingQueue<Object> updates = new LinkedBlockingQueue<>();
    private String appGuid;
    /** The id of the session the app opened last (both ends name it alike). */
    int keyId;

    PeerDevice(String jid, String password) throws Exception {
        api = new WebSocketApi(RuntimeEnvironment.getApplication(), new CryptoManagerImpl(RuntimeEnvironment.getApplication()),
                System.getProperty("sellerio.server").replaceFirst("^http", "ws"), null);
        api.setListener(new BackendApi.Listener() {
            @Override public void onUpdates(Collection<IncomingMessageUpdate> incoming, Collection<MessageStatusUpdate> statuses,
                    Collection<InfoMessageUpdate> infos) {
                // As the app does: the sessions of a batch before its messages.
                updates.addAll(infos);
                updates.addAll(incoming);
            }
            @Override public void onSessionStateChanged() {}
            @Override public void onDeviceLocked() {}
            @Override public void onAuthorizationFailed() {}
        });
        api.login(jid, password);
        api.activate();
        for (int i = 0; api.getSession() == null; i++) {
            if (i == 400) throw new AssertionError("peer not connected");
            Thread.sleep(25);
        }
        api.uploadKeys(keys.takePendingKeys(5), true);
    }

    /** The next update of that type; sessions the app opens on the way are taken. */
    <T> T next(Class<T> type) throws Exception {
        for (int i = 0; i < 2400; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Object update = updates.poll(25, TimeUnit.MILLISECONDS);
            if (update instanceof SessionCreatedUpdate) {
                SessionCreatedUpdate created = (SessionCreatedUpdate) update;
                appGuid = created.getDeviceGuid();
                keyId = keys.importKeys(appGuid, created.getMyKey(), created.getTheirKey());
            }
            if (type.isInstance(update)) return type.cast(update);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The packet inside a message the app sent. */
    Packet read(IncomingMessageUpdate update) throws Exception {
        EncryptedPacket outer = (EncryptedPacket) PacketCodec.deserialize(
                new ConversationPacket(update.getMessageId(), update.getContent(), new User(), new ChatMember(), update.getSentTime()));
        final int key = Integer.parseInt(outer.getKeyId());
        return PacketCodec.decrypt(outer, new Decryptor() {
            @Override public String decryptString(String s) throws DecryptionException { return new String(decryptBytes(s)); }
            @Override public byte[] decryptBytes(String s) throws DecryptionException {
                try {
                    return keys.decryptBytes(key, Base64.decode(s, Base64.DEFAULT));
                } catch (KeyStore.DecryptionException e) {
                    throw new DecryptionException(e);
                }
            }
        });
    }

    /** Seals the packet for the app's device with the session it opened last, and sends it in the chat. */
    void send(String chatKey, Packet packet) throws Exception {
        final int key = keyId;
        String text = PacketCodec.serialize(packet, new SessionCipher() {
            @Override public String getSessionId() { return "" + key; }
            @Override public String encryptString(String message) { return encryptBytes(message.getBytes()); }
            @Override public String encryptBytes(byte[] bytes) {
                return Base64.encodeToString(keys.encryptBytes(key, bytes), Base64.DEFAULT);
            }
        }).getContent();
        api.sendMessages(Collections.singletonList(new OutgoingMessageData(chatKey,
                Collections.singletonList(new MemberText(appGuid, text)), null)));
    }
}
