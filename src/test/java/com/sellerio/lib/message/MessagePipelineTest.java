package com.sellerio.lib.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.sellerio.eventbus.EventBus;
import com.sellerio.lib.SelleRioApplication;
import com.sellerio.lib.chatstate.TypingState;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.KeyStore;
import com.sellerio.lib.data.model.AccountData;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.message2.MessageDeleted;
import com.sellerio.lib.message2.OtrStarted;
import com.sellerio.lib.message2.TextPayload;
import com.sellerio.lib.packet.DeleteMessagePacket;
import com.sellerio.lib.packet.EncryptedPacket;
import com.sellerio.lib.packet.MessagePacket;
import com.sellerio.lib.packet.Packet;
import com.sellerio.lib.packet.UnreadablePacket;
import com.sellerio.lib.packet.codec.ConversationPacket;
import com.sellerio.lib.packet.codec.Decryptor;
import com.sellerio.lib.packet.codec.PacketCodec;
import com.sellerio.lib.packet.codec.SessionCipher;
import com.sellerio.lib.session.SecureSession;
import com.sellerio.lib.session.SessionState;
import com.sellerio.lib.task.JobKeys;
import com.sellerio.lib.task.SendMessagesTask;
import com.sellerio.sdk.backend.BackendApi;
import com.sellerio.sdk.backend.MemberText;
import com.sellerio.sdk.backend.OutgoingMessageData;
import com.sellerio.sdk.backend.updates.IncomingMessageUpdate;
import com.sellerio.sdk.backend.updates.InfoMessageUpdate;
import com.sellerio.sdk.backend.updates.MessageStatusUpdate;
import com.sellerio.sdk.backend.updates.SessionCreatedUpdate;
import com.sellerio.sdk.backend.updates.TypingUpdate;
import com.sellerio.sdk.backend.websocket.WebSocketApi;
import com.sellerio.sdk.crypto.CryptoManagerImpl;
import com.sellerio.lib.TestAccounts;
import com.sellerio.stubserver.StubServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


/**
 * Alice uses the app: she signs in through its session manager and her messages go through the
 * message builder, the job queue and the end-to-end sessions. Bob is a second device built from
 * the app's own backend client, packet codec and key store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagePipelineTest.App.class)
public class MessagePipelineTest {
  /**
   * The app, started on an event bus of its own: the bus is a process-wide singleton, and the apps
   * of earlier tests in this JVM are still subscribed to it.
   */
  public static class App extends SelleRioApplication {
    @Override
    public void onCreate() {
      try {
        java.lang.reflect.Field instance = EventBus.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
      super.onCreate();
    }
  }

  /** The app reads the server address when it starts, so the server runs before that. */
  private static StubServer server;
  private static boolean registered;
  private WebSocketApi bob;
  private final BlockingQueue<Object> bobUpdates = new LinkedBlockingQueue<>();
  private KeyStore bobKeys;
  private int bobKeyId;
  private final Set<String> bobSessions = new HashSet<>();
  private String aliceGuid;
  private CoreManager core;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new StubServer(0).begin();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void setUp() throws Exception {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    core = CoreManager.getInstance();
    if (!registered) {
      TestAccounts.register(server.getUrl(), "alice", "secret1");
      TestAccounts.register(server.getUrl(), "bob", "secret2");
      registered = true;
    }
  }

  @After
  public void tearDown() throws Exception {
    if (bob != null) bob.logout();
    core.getSocketManager().logout();
    // The next test's app starts on the same address, with a server that knows nobody yet.
    int port = server.getListeningPort();
    server.stop();
    server = new StubServer(port).begin();
    registered = false;
  }


  /** Runs the main looper until the condition holds. */
  private static void await(String what, Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 400; i++) {
      ShadowLooper.idleMainLooper();
      if (Boolean.TRUE.equals(condition.call())) return;
      Thread.sleep(25);
    }
    throw new AssertionError("timed out: " + what);
  }

  private static <T> T result(final bolts.Task<T> task) throws Exception {
    await("task", new Callable<Boolean>() {
      @Override public Boolean call() { return task.isCompleted(); }
    });
    if (task.isFaulted()) throw task.getError();
    return task.getResult();
  }

  /**
   * The next update of that type to Bob's device. Sessions Alice's app opens on the way are
   * imported into Bob's key store, as Bob's own app would, each once (one Bob gets again after a
   * reconnect, its ack lost, is the same session).
   */
  private <T> T nextBobUpdate(Class<T> type) throws Exception {
    for (int i = 0; i < 400; i++) {
      ShadowLooper.idleMainLooper();
      Object update = bobUpdates.poll(25, TimeUnit.MILLISECONDS);
      if (update instanceof SessionCreatedUpdate && bobSessions.add(((SessionCreatedUpdate) update).getMessageId())) {
        SessionCreatedUpdate created = (SessionCreatedUpdate) update;
        aliceGuid = created.getDeviceGuid();
        bobKeyId = bobKeys.importKeys(aliceGuid, created.getMyKey(), created.getTheirKey());
      }
      if (type.isInstance(update)) return type.cast(update);
    }
    throw new AssertionError("no " + type.getSimpleName());
  }

  /** Alice signs in, a screen of the app comes up, Bob's device signs in with fresh one-time keys. */
  private void signInBoth() throws Exception {
    result(core.getSessionManager().signIn("alice@chat.example", "secret1", true));
    Robolectric.buildActivity(Activity.class).setup();
    await("alice connected", new Callable<Boolean>() {
      @Override public Boolean call() { return core.getSocketManager().isSessionActive(); }
    });

    bob = new WebSocketApi(RuntimeEnvironment.getApplication(), new CryptoManagerImpl(RuntimeEnvironment.getApplication()),
        System.getProperty("sellerio.server").replaceFirst("^http", "ws"), null);
    bob.setListener(new BackendApi.Listener() {
      @Override public void onUpdates(Collection<IncomingMessageUpdate> incoming, Collection<MessageStatusUpdate> statuses,
          Collection<InfoMessageUpdate> infos) {
        bobUpdates.addAll(incoming);
        bobUpdates.addAll(infos);
      }
      @Override public void onSessionStateChanged() {}
      @Override public void onDeviceLocked() {}
      @Override public void onAuthorizationFailed() {}
    });
    bob.login("bob@chat.example", "secret2");
    bob.activate();
    await("bob connected", new Callable<Boolean>() {
      @Override public Boolean call() { return bob.getSession() != null; }
    });
    bobKeys = KeyStore.forSettings(new AppSettings(new ArrayList<AccountData>()));
    bob.uploadKeys(bobKeys.takePendingKeys(5), true);
  }

  /** Alice opens the chat with Bob as the chat screen does: the chat and a session with each of its devices. */
  private Chat openChatWithBob() throws Exception {
    return result(bolts.Task.callInBackground(new Callable<Chat>() {
      @Override public Chat call() throws Exception {
        User bobUser = core.getAccountStore().findOrCreate("bob@chat.example");
        Chat chat = core.getSocketManager().resolveChat(core.getRoomManager().findOrCreateChat(bobUser.id), null);
        for (ChatMember member : core.getTokenStore().findByChatKey(chat.key)) {
          SecureSession session = core.getCallStore().getOrCreateSession(member.guid);
          if (session.getState() == SessionState.INACTIVE) session.startHandshake();
        }
        return chat;
      }
    }));
  }

  /** Alice writes a text as the dispatcher does: the message is stored, then its send job is queued. */
  private Message send(final Chat chat, final String text) throws Exception {
    return result(bolts.Task.callInBackground(new Callable<Message>() {
      @Override public Message call() {
        Message message = new MessageBuilder(chat.id, new TextPayload(text)).markPending().withSequence(0).build();
        core.getAvatarStore().addJob(JobKeys.contactKey("bob@chat.example"), new SendMessagesTask(message.id));
        return message;
      }
    }));
  }

  /**
   * Bob decrypts with the session key the packet names: when Alice gets a session_created again
   * after a reconnect (its ack lost) she cannot import it twice and opens a new session.
   */
  private String bobReads(IncomingMessageUpdate update) throws Exception {
    EncryptedPacket outer = (EncryptedPacket) PacketCodec.deserialize2(
        new ConversationPacket(update.getMessageId(), update.getContent(), new User(), new ChatMember(), update.getSentTime()));
    final int keyId = Integer.parseInt(outer.getSessionId2());
    MessagePacket inner = (MessagePacket) PacketCodec.decrypt(outer, new Decryptor() {
      @Override public String decryptString(String s) throws DecryptionException { return new String(decryptBytes(s)); }
      @Override public byte[] decryptBytes(String s) throws DecryptionException {
        try {
          return bobKeys.decryptBytes(keyId, Base64.decode(s, Base64.DEFAULT));
        } catch (KeyStore.DecryptionException e) {
          throw new DecryptionException(e);
        }
      }
    });
    return ((TextPayload) inner.getContent()).getText();
  }

  private Message message(long id) {
    return (Message) core.getProfileStore().findById(id);
  }

  @Test
  public void sendsATextEndToEndEncryptedAndGetsItsDeliveryAndReadReceipts() throws Exception {
    signInBoth();
    Chat chat = openChatWithBob();
    nextBobUpdate(SessionCreatedUpdate.class);

    final Message message = send(chat, "hello Bob");
    IncomingMessageUpdate received = nextBobUpdate(IncomingMessageUpdate.class);
    assertEquals("hello Bob", bobReads(received));

    // The server id is stored with the message; Bob's read receipt marks it delivered and read.
    await("sent", new Callable<Boolean>() {
      @Override public Boolean call() { return message(message.id).deliveryId != null; }
    });
    assertEquals(received.getMessageId(), message(message.id).deliveryId);
    bob.sendMessagesRead(Collections.singletonList(received.getMessageId()));
    await("read", new Callable<Boolean>() {
      @Override public Boolean call() { return "out_read".equals(message(message.id).readStatus); }
    });
    assertEquals("delivered", message(message.id).status);
  }
  @Test
  public void typingIsShownToTheOtherSide() throws Exception {
    signInBoth();
    final Chat chat = openChatWithBob();
    final long bobUserId = core.getAccountStore().findByJid("bob@chat.example").id;

    bob.sendTyping(chat.key);
    await("Bob typing", new Callable<Boolean>() {
      @Override public Boolean call() { return core.getMediaManager().getState(chat.id, bobUserId) == TypingState.COMPOSING; }
    });

    core.getMediaManager().sendTyping(chat.id, chat.key);
    TypingUpdate typing = nextBobUpdate(TypingUpdate.class);
    assertEquals(chat.key, typing.getChatId());
  }

  @Test
  public void aContactsPresenceIsFollowed() throws Exception {
    signInBoth();
    User contact = result(core.getMessageStore().addContact("bob@chat.example", 0));
    assertEquals("bob@chat.example", contact.jid);
    assertTrue(core.getMessageStore().hasContact("bob@chat.example"));

    bob.setOnline(true);
    await("Bob online", new Callable<Boolean>() {
      @Override public Boolean call() { return core.getMessageStore().isOnline("bob@chat.example"); }
    });
    bob.setOnline(false);
    await("Bob offline", new Callable<Boolean>() {
      @Override public Boolean call() { return !core.getMessageStore().isOnline("bob@chat.example"); }
    });
  }

  @Test
  public void aMessageWrittenWhileOfflineIsSentWhenTheConnectionIsBack() throws Exception {
    signInBoth();
    Chat chat = openChatWithBob();
    nextBobUpdate(SessionCreatedUpdate.class);

    int port = server.getListeningPort();
    server.stop();
    await("alice offline", new Callable<Boolean>() {
      @Override public Boolean call() { return !core.getSocketManager().isSessionActive(); }
    });
    final Message message = send(chat, "written offline");
    Thread.sleep(500);
    ShadowLooper.idleMainLooper();
    assertEquals("queued", message(message.id).status);

    server = new StubServer(port, server.getState()).begin();
    assertEquals("written offline", bobReads(nextBobUpdate(IncomingMessageUpdate.class)));
    await("sent", new Callable<Boolean>() {
      @Override public Boolean call() { return message(message.id).deliveryId != null; }
    });
  }
  /** Bob's device seals a packet for Alice with the session key it shares with her device. */
  private void bobSends(Chat chat, Packet packet) throws Exception {
    final int keyId = bobKeyId;
    String text = PacketCodec.serialize(packet, new SessionCipher() {
      @Override public String getSessionId() { return "" + keyId; }
      @Override public String encryptString(String message) { return encryptBytes(message.getBytes()); }
      @Override public String encryptBytes(byte[] bytes) {
        return Base64.encodeToString(bobKeys.encryptBytes(keyId, bytes), Base64.DEFAULT);
      }
    }).getSessionId();
    bob.sendMessages(Collections.singletonList(new OutgoingMessageData(chat.key,
        Collections.singletonList(new MemberText(aliceGuid, text)), null)));
  }

  /** Bob's latest text in the chat, as Alice's app stored it. */
  private Message textFromBob(long chatId) {
    for (Object row : core.getProfileStore().findAll()) {
      Message message = (Message) row;
      if (message.chatId == chatId && !message.isOwn() && !(message.getContent() instanceof OtrStarted)) return message;
    }
    return null;
  }

  @Test
  public void receivesATextEndToEndEncryptedAndRaisesANotification() throws Exception {
    signInBoth();
    final Chat chat = openChatWithBob();
    nextBobUpdate(SessionCreatedUpdate.class);

    MessagePacket text = new MessagePacket();
    text.setContent(new TextPayload("hi Alice"));
    bobSends(chat, text);
    await("stored", new Callable<Boolean>() {
      @Override public Boolean call() { return textFromBob(chat.id) != null; }
    });
    Message received = textFromBob(chat.id);
    assertEquals("hi Alice", ((TextPayload) received.getContent()).getText());
    assertEquals("in_unread", received.readStatus);
    final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    await("notification", new Callable<Boolean>() {
      @Override public Boolean call() { return !shadowOf(notifications).getAllNotifications().isEmpty(); }
    });

    // Bob deletes it on every device: Alice's copy becomes a deleted message.
    DeleteMessagePacket delete = new DeleteMessagePacket();
    delete.setId(received.deliveryId);
    bobSends(chat, delete);
    final long id = received.id;
    await("deleted", new Callable<Boolean>() {
      @Override public Boolean call() { return message(id).getContent() instanceof MessageDeleted; }
    });
  }

  @Test
  public void aMessageAliceCannotDecryptIsReportedUnreadable() throws Exception {
    signInBoth();
    Chat chat = openChatWithBob();
    nextBobUpdate(SessionCreatedUpdate.class);
    // A key Alice does not have: a session Bob's device made with other keys.
    KeyStore other = KeyStore.forSettings(new AppSettings(new ArrayList<AccountData>()));
    byte[] mine = other.takePendingKeys(1).iterator().next();
    byte[] theirs = other.takePendingKeys(1).iterator().next();
    int wrongKey = other.importKeys(aliceGuid, mine, theirs);
    KeyStore bobsOwn = bobKeys;
    int bobsKeyId = bobKeyId;
    bobKeys = other;
    bobKeyId = wrongKey;
    MessagePacket text = new MessagePacket();
    text.setContent(new TextPayload("garbled"));
    bobSends(chat, text);
    bobKeys = bobsOwn;
    bobKeyId = bobsKeyId;

    IncomingMessageUpdate notice = nextBobUpdate(IncomingMessageUpdate.class);
    Packet unreadable = PacketCodec.deserialize2(new ConversationPacket(notice.getMessageId(), notice.getContent(),
        new User(), new ChatMember(), notice.getSentTime()));
    assertEquals("" + wrongKey, ((UnreadablePacket) unreadable).getSessionId3());
  }
}
