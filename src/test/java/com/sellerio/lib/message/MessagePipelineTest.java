package com.sellerio.lib.message;

import static com.sellerio.lib.TestScreens.await;
import static com.sellerio.lib.TestScreens.result;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.sellerio.lib.TestApp;
import com.sellerio.lib.chatstate.TypingState;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.FileDownloadService;
import com.sellerio.lib.core.KeyStore;
import com.sellerio.lib.data.AccountDataProvider;
import com.sellerio.lib.data.CommonDataProvider;
import com.sellerio.lib.data.model.AccountData;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.message2.DocumentAttachment;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.lib.message2.MessageDeleted;
import com.sellerio.lib.message2.OtrStarted;
import com.sellerio.lib.message2.PhotoAttachment;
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
import com.sellerio.lib.util.AesStreams;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.sdk.backend.BackendApi;
import com.sellerio.sdk.backend.MemberText;
import com.sellerio.sdk.backend.MessageStatus;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


/**
 * Alice uses the app: she signs in through its session manager and her messages go through the
 * message builder, the job queue and the end-to-end sessions. Bob is a second device built from
 * the app's own backend client, packet codec and key store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MessagePipelineTest {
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
  private ActivityController<Activity> screen;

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
    core.getChatManager().logout();
    // The next test's app starts on the same address, with a server that knows nobody yet.
    int port = server.getListeningPort();
    server.stop();
    server = new StubServer(port).begin();
    registered = false;
  }


  /** Runs the main looper until the condition holds. */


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
    screen = Robolectric.buildActivity(Activity.class).setup();
    await("alice connected", new Callable<Boolean>() {
      @Override public Boolean call() { return core.getChatManager().isSessionActive(); }
    });

    // Bob's device keeps its credentials apart from the app's.
    Context bobsDevice = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences("bob." + name, mode);
      }
    };
    bob = new WebSocketApi(bobsDevice, new CryptoManagerImpl(bobsDevice),
        System.getProperty("sellerio.server").replaceFirst("^http", "ws"), null);
    bob.setListener(new BackendApi.Listener() {
      @Override public void onUpdates(Collection<IncomingMessageUpdate> incoming, Collection<MessageStatusUpdate> statuses,
          Collection<InfoMessageUpdate> infos) {
        // As the app does: the sessions of a batch before its messages.
        bobUpdates.addAll(infos);
        bobUpdates.addAll(incoming);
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
    // Its keys stay out of the app's stored settings, where AppSettings would write them.
    bobKeys = KeyStore.forSettings(new AppSettings(new ArrayList<AccountData>()) {
      @Override public void setCryptoState(byte[] state) {}
    });
    bob.uploadKeys(bobKeys.takePendingKeys(5), true);
  }

  /** Alice opens the chat with Bob as the chat screen does: the chat and a session with each of its devices. */
  private Chat openChatWithBob() throws Exception {
    return result(bolts.Task.callInBackground(new Callable<Chat>() {
      @Override public Chat call() throws Exception {
        User bobUser = core.getUserDao().findOrCreate("bob@chat.example");
        Chat chat = core.getChatManager().resolveChat(core.getOtrStatusManager().findOrCreateChat(bobUser.id), null);
        for (ChatMember member : core.getChatMemberDao().findByChatKey(chat.key)) {
          SecureSession session = core.getSecureSessions().getOrCreateSession(member.guid);
          if (session.getState() == SessionState.INACTIVE) session.startHandshake();
        }
        return chat;
      }
    }));
  }

  /** Alice's chat with Bob, both signed in, once Bob's device has the session Alice's app opens with it. */
  private Chat chatWithBob() throws Exception {
    signInBoth();
    Chat chat = openChatWithBob();
    nextBobUpdate(SessionCreatedUpdate.class);
    return chat;
  }

  /** Alice writes a text as the dispatcher does: the message is stored, then its send job is queued. */
  private Message send(final Chat chat, final String text) throws Exception {
    return send(chat, text, 0);
  }

  private Message send(final Chat chat, final String text, final long destructTimer) throws Exception {
    return result(bolts.Task.callInBackground(new Callable<Message>() {
      @Override public Message call() {
        Message message = new MessageBuilder(chat.id, new TextPayload(text)).markPending().withSequence(destructTimer).build();
        core.getJobManager().addJob(JobKeys.contactKey("bob@chat.example"), new SendMessagesTask(message.id));
        return message;
      }
    }));
  }

  /**
   * Bob decrypts with the session key the packet names: when Alice gets a session_created again
   * after a reconnect (its ack lost) she cannot import it twice and opens a new session.
   */
  private String bobReads(IncomingMessageUpdate update) throws Exception {
    return ((TextPayload) ((MessagePacket) bobOpens(update)).getContent()).getText();
  }

  private Packet bobOpens(IncomingMessageUpdate update) throws Exception {
    EncryptedPacket outer = (EncryptedPacket) PacketCodec.deserialize(
        new ConversationPacket(update.getMessageId(), update.getContent(), new User(), new ChatMember(), update.getSentTime()));
    final int keyId = Integer.parseInt(outer.getKeyId());
    return PacketCodec.decrypt(outer, new Decryptor() {
      @Override public String decryptString(String s) throws DecryptionException { return new String(decryptBytes(s)); }
      @Override public byte[] decryptBytes(String s) throws DecryptionException {
        try {
          return bobKeys.decryptBytes(keyId, Base64.decode(s, Base64.DEFAULT));
        } catch (KeyStore.DecryptionException e) {
          throw new DecryptionException(e);
        }
      }
    });
  }

  private Message message(long id) {
    return (Message) core.getMessageStore().findById(id);
  }

  @Test
  public void sendsATextEndToEndEncryptedAndGetsItsDeliveryAndReadReceipts() throws Exception {
    final Chat chat = chatWithBob();

    final Message message = send(chat, "hello Bob");
    IncomingMessageUpdate received = nextBobUpdate(IncomingMessageUpdate.class);
    assertEquals("hello Bob", bobReads(received));

    // The server id is stored with the message; Bob's read receipt marks it delivered and read.
    await("sent", new Callable<Boolean>() {
      @Override public Boolean call() { return message(message.id).deliveryId != null; }
    });
    assertEquals(received.getMessageId(), message(message.id).deliveryId);
    // Bob's device acknowledged it on arrival, which may come before Alice's app stored the id.
    await("delivered", new Callable<Boolean>() {
      @Override public Boolean call() { return "delivered".equals(message(message.id).status); }
    });
    bob.sendMessagesRead(Collections.singletonList(received.getMessageId()));
    await("read", new Callable<Boolean>() {
      @Override public Boolean call() { return "out_read".equals(message(message.id).readStatus); }
    });
    assertEquals("delivered", message(message.id).status);

    // Bob's read receipt and then his delivered one come before Alice's app stored the server id.
    final Message early = result(bolts.Task.callInBackground(new Callable<Message>() {
      @Override public Message call() {
        Message m = new MessageBuilder(chat.id, new TextPayload("read early")).markPending().build();
        String bobGuid = core.getChatMemberDao().findByChatKey(chat.key).get(0).guid;
        for (MessageStatus status : new MessageStatus[] {MessageStatus.READ, MessageStatus.DELIVERED}) {
          core.getReceiptUpdater().applyStatusUpdates(Collections.singletonList(new MessageStatusUpdate("id-early", bobGuid, status)));
        }
        new MessageUpdater(m).setDeliveryId("id-early").setStatus("sent").commit();
        return m;
      }
    }));
    await("delivered", new Callable<Boolean>() {
      @Override public Boolean call() { return "delivered".equals(message(early.id).status); }
    });
    assertEquals("out_read", message(early.id).readStatus);
  }
  @Test
  public void typingIsShownToTheOtherSide() throws Exception {
    signInBoth();
    final Chat chat = openChatWithBob();
    final long bobUserId = core.getUserDao().findByJid("bob@chat.example").id;

    bob.sendTyping(chat.key);
    await("Bob typing", new Callable<Boolean>() {
      @Override public Boolean call() { return core.getTypingTracker().getState(chat.id, bobUserId) == TypingState.COMPOSING; }
    });

    core.getTypingTracker().sendTyping(chat.id, chat.key);
    TypingUpdate typing = nextBobUpdate(TypingUpdate.class);
    assertEquals(chat.key, typing.getChatId());
  }

  @Test
  public void aContactsPresenceIsFollowed() throws Exception {
    signInBoth();
    User contact = result(core.getContactManager().addContact("bob@chat.example", 0));
    assertEquals("bob@chat.example", contact.jid);
    assertTrue(core.getContactManager().hasContact("bob@chat.example"));

    bob.setOnline(true);
    await("Bob online", new Callable<Boolean>() {
      @Override public Boolean call() { return core.getContactManager().isOnline("bob@chat.example"); }
    });
    bob.setOnline(false);
    await("Bob offline", new Callable<Boolean>() {
      @Override public Boolean call() { return !core.getContactManager().isOnline("bob@chat.example"); }
    });
  }

  @Test
  public void aMessageWrittenWhileOfflineIsSentWhenTheConnectionIsBack() throws Exception {
    Chat chat = chatWithBob();

    int port = serverDown();
    final Message message = send(chat, "written offline");
    Thread.sleep(500);
    ShadowLooper.idleMainLooper();
    assertEquals("queued", message(message.id).status);

    serverBack(port, message, "written offline");
  }

  /** The server stops and Alice's app sees itself offline; returns the server's port. */
  private int serverDown() throws Exception {
    int port = server.getListeningPort();
    server.stop();
    await("alice offline", new Callable<Boolean>() {
      @Override public Boolean call() { return !core.getChatManager().isSessionActive(); }
    });
    return port;
  }

  /** The server comes back on the port with what it knew: Bob gets the text written offline, and its message is sent. */
  private void serverBack(int port, final Message message, String text) throws Exception {
    server = new StubServer(port, server.getState()).begin();
    assertEquals(text, bobReads(nextBobUpdate(IncomingMessageUpdate.class)));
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
    }).getContent();
    bob.sendMessages(Collections.singletonList(new OutgoingMessageData(chat.key,
        Collections.singletonList(new MemberText(aliceGuid, text)), null)));
  }

  /** Bob's latest text in the chat, as Alice's app stored it. */
  private Message textFromBob(long chatId) {
    for (Object row : core.getMessageStore().findAll()) {
      Message message = (Message) row;
      if (message.chatId == chatId && !message.isOwn() && !(message.getContent() instanceof OtrStarted)) return message;
    }
    return null;
  }

  @Test
  public void receivesATextEndToEndEncryptedAndRaisesANotification() throws Exception {
    final Chat chat = chatWithBob();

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
    Chat chat = chatWithBob();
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
    Packet unreadable = PacketCodec.deserialize(new ConversationPacket(notice.getMessageId(), notice.getContent(),
        new User(), new ChatMember(), notice.getSentTime()));
    assertEquals("" + wrongKey, ((UnreadablePacket) unreadable).getKeyId());
  }
  @Test
  public void aMessageQueuedOfflineGoesOutAfterTheAppRestarts() throws Exception {
    Chat chat = chatWithBob();
    int port = serverDown();
    final Message message = send(chat, "written before a restart");

    // The app's process ends: its screen goes and nothing of it runs on. It starts again from the
    // saved login, with the job of the message stored.
    screen.stop();
    ShadowLooper.idleMainLooper();
    // Its calls' connection shuts down on a thread of its own, whose last post would otherwise
    // find the next app half built, its bus not yet set.
    final Object calls = field(core.getVoipManager(), "connection");
    await("calls shut down", new Callable<Boolean>() {
      @Override public Boolean call() throws Exception { return field(calls, "pjsip") == null; }
    });
    RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(core.getActivityTracker());
    TestApp.freshBus();
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(CommonDataProvider.class, AndroidCompat.getProviderAuthority(app, CommonDataProvider.class));
    Robolectric.setupContentProvider(AccountDataProvider.class, AndroidCompat.getProviderAuthority(app, AccountDataProvider.class));
    core = CoreManager.create(app);
    assertTrue(core.getSessionManager().tryRestoreSession());
    screen = Robolectric.buildActivity(Activity.class).setup();

    serverBack(port, message, "written before a restart");
  }

  private static Object field(Object owner, String name) throws ReflectiveOperationException {
    java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** As the chat screen's delete dialog does: on this device, or first for everyone. */
  private void delete(final Message message, final boolean forEveryone) throws Exception {
    result(bolts.Task.callInBackground(new Callable<Void>() {
      @Override public Void call() {
        if (forEveryone) core.getMessageDispatcher().editMessage(message);
        core.getMessageDispatcher().removeMessage(message);
        return null;
      }
    }));
  }

  @Test
  public void aMessageIsDeletedHereOrForEveryone() throws Exception {
    Chat chat = chatWithBob();
    final Message kept = send(chat, "Bob keeps this one");
    nextBobUpdate(IncomingMessageUpdate.class);
    final Message recalled = send(chat, "Bob loses this one");
    IncomingMessageUpdate received = nextBobUpdate(IncomingMessageUpdate.class);
    await("sent", new Callable<Boolean>() {
      @Override public Boolean call() { return message(kept.id).deliveryId != null && message(recalled.id).deliveryId != null; }
    });

    delete(message(kept.id), false);
    assertNull(message(kept.id));
    // Deleted for everyone: Bob's device is told which message to drop.
    delete(message(recalled.id), true);
    assertNull(message(recalled.id));
    assertEquals(received.getMessageId(), ((DeleteMessagePacket) bobOpens(nextBobUpdate(IncomingMessageUpdate.class))).getId());
  }

  @Test
  public void selfDestructingMessagesExpireOnceReadOnBothSides() throws Exception {
    final Chat chat = chatWithBob();

    // Alice's message goes a second after Bob has read it.
    final Message mine = send(chat, "gone soon", 1);
    IncomingMessageUpdate received = nextBobUpdate(IncomingMessageUpdate.class);
    assertEquals(1, ((MessagePacket) bobOpens(received)).getDestructionTimeout());
    await("sent", new Callable<Boolean>() {
      @Override public Boolean call() { return message(mine.id).deliveryId != null; }
    });
    bob.sendMessagesRead(Collections.singletonList(received.getMessageId()));
    await("read", new Callable<Boolean>() {
      @Override public Boolean call() { return message(mine.id) == null || "out_read".equals(message(mine.id).readStatus); }
    });
    long read = System.currentTimeMillis();
    await("expired", new Callable<Boolean>() {
      @Override public Boolean call() { return message(mine.id) == null; }
    });
    assertTrue(System.currentTimeMillis() - read > 500);

    // Bob's message goes a second after Alice's chat screen showed it.
    MessagePacket text = new MessagePacket();
    text.setContent(new TextPayload("burn after reading"));
    text.setDestructionTimeout(1);
    bobSends(chat, text);
    await("stored", new Callable<Boolean>() {
      @Override public Boolean call() { return textFromBob(chat.id) != null; }
    });
    final Message theirs = textFromBob(chat.id);
    assertEquals(1, theirs.destructionTimeout);
    core.getMessageDispatcher().throttle(theirs.id);
    ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
    await("read by Alice", new Callable<Boolean>() {
      @Override public Boolean call() { return message(theirs.id) == null || "in_read".equals(message(theirs.id).readStatus); }
    });
    await("expired", new Callable<Boolean>() {
      @Override public Boolean call() { return message(theirs.id) == null; }
    });
  }
  /** A file in the app's cache. */
  private static Uri file(String name, byte[] bytes) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    FileUtils.writeByteArrayToFile(file, bytes);
    return Uri.fromFile(file);
  }

  private static byte[] image(String format, int width, int height) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
    return out.toByteArray();
  }

  /** Bob's device fetches a file from the storage and decrypts it with the key the message gave. */
  private static byte[] bobDownloads(Uri url, String key) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = new URL(url.toString()).openStream()) {
      AesStreams.decryptTo(in, out, AesStreams.keyFromHex(key), null);
    }
    return out.toByteArray();
  }

  @Test
  public void picturesVideosFilesAndVoiceGoEncryptedThroughTheStorageBothWays() throws Exception {
    final Chat chat = chatWithBob();

    // Alice picks a picture, a video, a file and a voice note, as the chat screen builds them.
    Map<Class<?>, byte[]> sent = new HashMap<>();
    sent.put(MediaAttachment.class, image("png", 64, 48));
    sent.put(PhotoAttachment.class, "a video".getBytes());
    sent.put(FileAttachment.class, "a document".getBytes());
    sent.put(DocumentAttachment.class, "a voice note".getBytes());
    byte[] thumbnail = image("jpg", 32, 24);
    AttachmentLoader loader = new AttachmentLoader(RuntimeEnvironment.getApplication());
    final List<com.sellerio.lib.message2.Message> payloads = new ArrayList<>();
    payloads.add(loader.resolveMedia(file("picture.png", sent.get(MediaAttachment.class))));
    PhotoAttachment video = new PhotoAttachment();
    video.localUrl = file("video.mp4", sent.get(PhotoAttachment.class));
    video.localThumbnailUrl = file("video.jpg", thumbnail);
    video.width = video.thumbnailWidth = 32;
    video.height = video.thumbnailHeight = 24;
    payloads.add(video);
    payloads.add(loader.resolveMedia(file("notes.txt", sent.get(FileAttachment.class))));
    payloads.add(loader.loadFromUri(file("voice.m4a", sent.get(DocumentAttachment.class))));
    result(bolts.Task.callInBackground(new Callable<Void>() {
      @Override public Void call() {
        for (com.sellerio.lib.message2.Message payload : payloads) {
          core.getMessageDispatcher().sendMessage(payload, chat.id, 0, false);
        }
        return null;
      }
    }));

    // Bob's device gets each with its link and key, fetches and decrypts it, and sends it back.
    for (int i = 0; i < payloads.size(); i++) {
      MessagePacket packet = (MessagePacket) bobOpens(nextBobUpdate(IncomingMessageUpdate.class));
      FileAttachment attachment = (FileAttachment) packet.getContent();
      byte[] file = bobDownloads(attachment.url, attachment.encryptionKey);
      if (attachment.getClass() == MediaAttachment.class) {
        // The picture goes without its EXIF data, with a thumbnail.
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(file)).getWidth());
        MediaAttachment picture = (MediaAttachment) attachment;
        assertTrue(bobDownloads(picture.thumbnailUrl, picture.encryptionKey).length > 0);
        assertTrue(sent.remove(MediaAttachment.class) != null);
      } else {
        assertArrayEquals(sent.remove(attachment.getClass()), file);
      }
      if (attachment instanceof PhotoAttachment) {
        MediaAttachment media = (MediaAttachment) attachment;
        assertArrayEquals(thumbnail, bobDownloads(media.thumbnailUrl, media.encryptionKey));
      }
      MessagePacket back = new MessagePacket();
      back.setContent(attachment);
      bobSends(chat, back);
    }
    assertTrue(sent.isEmpty());

    // Alice's app stores what Bob sent; the chat screen downloads and decrypts the voice note.
    await("received", new Callable<Boolean>() {
      @Override public Boolean call() { return filesFromBob(chat.id).size() == 4; }
    });
    DocumentAttachment voice = null;
    for (FileAttachment attachment : filesFromBob(chat.id)) {
      if (attachment instanceof DocumentAttachment) voice = (DocumentAttachment) attachment;
    }
    final Uri url = voice.url;
    core.getDownloadCache().createRequest(url).setKey(AesStreams.keyFromHex(voice.encryptionKey)).start();
    Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // The service hands the intent to its worker thread, as on a device.
    Robolectric.buildIntentService(FileDownloadService.class, download).create().get().onStartCommand(download, 0, 1);
    await("downloaded", new Callable<Boolean>() {
      @Override public Boolean call() { return core.getDownloadCache().getCachedFile(url) != null; }
    });
    assertArrayEquals("a voice note".getBytes(), FileUtils.readFileToByteArray(core.getDownloadCache().getCachedFile(url)));
  }

  /** The attachments Bob sent, as Alice's app stored them. */
  private List<FileAttachment> filesFromBob(long chatId) {
    List<FileAttachment> files = new ArrayList<>();
    for (Object row : core.getMessageStore().findAll()) {
      Message message = (Message) row;
      if (message.chatId == chatId && !message.isOwn() && message.getContent() instanceof FileAttachment) {
        files.add((FileAttachment) message.getContent());
      }
    }
    return files;
  }
}
