/*
 * Exercises the account databases through the shared CoreManager. open(id) has DatabaseManager
 * open file "account<id>.db" for a fixed jid, and plainDb reopens the same file with the platform
 * SQLite API to read its version and columns. Each test uses its own id (7 to 11), so files left
 * by one test do not affect another. The tests cover the common account table, the fresh schema,
 * replacing an unreadable file, upgrades from older versions, and the DAOs and content
 * notifications of a working database.
 */
package com.sellerio.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Account2;
import com.sellerio.lib.data.model.Batch;
import com.sellerio.lib.data.model.AccountDao;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.FavoriteChat;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.Job;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.data.schema.AccountSchema;
import com.sellerio.lib.message2.TextPayload;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountDatabaseTest {
  /**
   * The singleton is shared by every test in this class.
   */
  private final CoreManager core = CoreManager.getInstance();

  @Before
  public void setUp() {
    // The key derivation reads the device id, which every device has and Robolectric leaves unset.
    Settings.Secure.putString(resolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
  }

  @Test
  public void commonDatabaseKeepsSignedInAccounts() {
    // The common database must be set up before the account DAO is used.
    core.getDatabaseManager().setupCommonDb();
    AccountDao accounts = core.getAccountDao();
    Account2 ann = account(0, "ann@example.com");
    accounts.insert(ann);

    assertEquals(ann.id, accounts.findByJid("ann@example.com").id);
    assertNull(accounts.findByJid("bob@example.com"));
    // A second account with the same jid is refused: insert returns null.
    assertNull("one row per jid", accounts.insert(account(0, "ann@example.com")));
  }

  @Test
  public void accountDatabaseOpensAtVersion57WithEveryTable() {
    open(7);
    core.getJobLoader().findAll();

    android.database.sqlite.SQLiteDatabase db = plainDb(7);
    // The version a freshly opened account database is brought to.
    assertEquals(57, db.getVersion());
    // Joined queries read these tables by position against the models' columns.
    assertEquals(Arrays.asList(User.columns), columns(db, "user"));
    // Each table's columns must match its model's array in order, because joined queries read by
    // position.
    assertEquals(Arrays.asList(Chat.COLUMNS), columns(db, "chat"));
    assertEquals(Arrays.asList(Message.COLUMNS), columns(db, "message"));
    assertEquals(Arrays.asList(FavoriteChat.COLUMNS), columns(db, "favorite_chat"));
    assertEquals(Arrays.asList(ChatMember.COLUMNS), columns(db, "chat_member"));
    // Backquoted because GROUP is an SQL keyword.
    assertEquals(Arrays.asList(Group.COLUMNS), columns(db, "`group`"));
    assertEquals(Arrays.asList(Job.COLUMNS), columns(db, "job"));
    // These two tables have no column arrays in their models, so their columns are listed
    // literally.
    assertEquals(Arrays.asList("jid", "status"), columns(db, "contact"));
    assertEquals(Arrays.asList("name", "value"), columns(db, "account_data"));
    db.close();
  }

  @Test
  public void unreadableDatabaseFileIsReplacedByAnEmptyOne() throws IOException {
    File file = core.getContext().getDatabasePath("account8.db");
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // 4096 zero bytes followed by text leave a file that does not open as a database.
      out.write(new byte[4096]);
      out.write("no passphrase opens this".getBytes());
    }
    open(8);

    // Opening it leaves an empty database at the current version in its place.
    assertTrue(core.getJobLoader().findAll().isEmpty());
    assertEquals(57, plainDb(8).getVersion());
  }

  @Test
  public void oldDatabasesUpgrade() {
    // 7 to 54: the steps run and the schema is rebuilt empty, as the code says.
    android.database.sqlite.SQLiteDatabase old = plainDb(9);
    // An old job table with one row, marked as version 30 below.
    old.execSQL("CREATE TABLE job (_id INTEGER PRIMARY KEY, queue_id, type, data, creation_time)");
    old.execSQL("INSERT INTO job VALUES (1, 'q', 'send_user_messages', NULL, 1)");
    old.setVersion(30);
    old.close();
    open(9);
    // After the upgrade from 30 the job row is gone and the message table has the current columns.
    assertTrue(core.getJobLoader().findAll().isEmpty());
    assertEquals(Arrays.asList(Message.COLUMNS), columns(plainDb(9), "message"));

    // 55 to 57 keep their rows: chat_member is rebuilt, message loses not_read_ids and not_delivered_ids.
    net.sqlcipher.database.SQLiteDatabase v55 = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(
        core.getContext().getDatabasePath("account10.db"), "", null);
    // Starts from the current schema and adds the two columns that version 55 still had.
    AccountSchema.createAll(v55);
    v55.execSQL("ALTER TABLE message ADD COLUMN not_read_ids TEXT");
    v55.execSQL("ALTER TABLE message ADD COLUMN not_delivered_ids TEXT");
    // By position, 'g1' is the member's guid and 'k' its chat key, as findByChatKey("k") reads
    // back below.
    v55.execSQL("INSERT INTO chat_member VALUES (1, 'g1', 2, 3, 'k', 4, 5)");
    v55.execSQL("INSERT INTO message (_id, chat_id, author_id, type, data, creation_time, last_changed_time, not_read_ids)"
        + " VALUES (6, 3, 2, 'text', '{\"text\":\"hi\"}', 1, 1, ';g1')");
    v55.setVersion(55);
    v55.close();
    // Opening upgrades 55 to 57: the member and message rows survive and the two extra message
    // columns are dropped.
    open(10);

    assertEquals("g1", core.getChatMemberDao().findByChatKey("k").get(0).guid);
    // Message 6, inserted into chat 3, is that chat's latest.
    assertEquals(6, core.getMessageStore().getLatestMessage(3).id);
    assertEquals(Arrays.asList(Message.COLUMNS), columns(plainDb(10), "message"));
  }

  @Test
  public void providersServeTheAccountDataAndNotifyOnChange() {
    open(11);
    // users: upserted by jid; the contact list reloads when users change
    CountingObserver contactList = observe(core.getContactDao().getContactsPath().getContentUri());
    core.getUserDao().insertAll(Arrays.asList(user("ann@example.com", "Ann"), user("bob@example.com", "Bob")));
    // A second insert with the same jid updates the name instead of adding a row, so the count
    // stays at 2.
    core.getUserDao().insertAll(Collections.singletonList(user("ann@example.com", "Anne")));
    User ann = core.getUserDao().findByJid("ann@example.com");
    assertEquals("Anne", ann.name);
    assertEquals(2, core.getUserDao().findAll().size());
    assertTrue(contactList.changes > 0);
    core.getContactDao().addContact("ann@example.com", "normal");
    // Only ann was added as a contact, so the user path lists one row.
    try (Cursor contacts = resolver().query(core.getContactDao().getUserPath().getContentUri(), null, null, null, null)) {
      assertEquals(1, contacts.getCount());
    }

    // group chats and their members
    Chat chat = groupChatOf(ann, "chat-key", "Team");
    assertEquals(chat.id, core.getChatDao().findByKey("chat-key").id);
    assertEquals(ann.id, core.getChatMemberDao().findByChatKey("chat-key").get(0).userId);
    // removing her from a second group leaves her in the first one
    Chat otherChat = groupChatOf(ann, "other-key", "Other");
    // Removal is per chat: the second chat loses her while the first keeps its member.
    core.getChatMemberDao().removeMembers(otherChat, Collections.singletonList(ann.id));
    assertTrue(core.getChatMemberDao().findByChatKey("other-key").isEmpty());
    assertEquals(1, core.getChatMemberDao().findByChatKey("chat-key").size());

    // messages: ascending and descending pages, and a per-chat search for a LIKE wildcard
    List<Message> sent = new ArrayList<>();
    for (String text : new String[] {"50% off", "500 off", "later"}) {
      // sent.size() + 1 is read before the add, so creation times run 1, 2, 3 ms in insertion
      // order.
      sent.add(message(chat.id, ann.id, text, sent.size() + 1));
      core.getMessageStore().insert(sent.get(sent.size() - 1));
    }
    List<Message> firstTwo = core.getMessageStore().getUnreadMessages(chat.id, 0, 2, true);
    assertEquals(Arrays.asList(sent.get(0).id, sent.get(1).id), Arrays.asList(firstTwo.get(0).id, firstTwo.get(1).id));
    assertEquals(sent.get(2).id, core.getMessageStore().getFirstUnreadAfter(chat.id, 0).id);
    // A raw LIKE pattern "50%" would match both "50% off" and "500 off"; one hit shows the percent
    // sign is searched literally.
    try (Cursor found = core.getMessageStore().createSearchLoader("50%", chat.id).loadInBackground()) {
      assertEquals(1, found.getCount());
    }
    // what sending a message needs: the message, its chat and each member to send to
    Batch batch = core.getMessageStore().getSendInfo(sent.get(0).id);
    assertEquals(chat.id, batch.chat.id);
    // The batch carries each member with the device guid set up in groupChatOf.
    assertEquals("guid-1", batch.items.iterator().next().guid);

    // favorites: the list watching the favorites reloads after a counter update
    FavoriteChat favorite = new FavoriteChat();
    favorite.chatId = chat.id;
    core.getChatLoader().insert(favorite);
    // Registered after the favorite is inserted, so only the counter update's notification is
    // counted.
    CountingObserver favorites = observe(core.getChatLoader().getUri().getContentUri());
    assertTrue(core.getChatLoader().updateCounters(chat.id, sent.get(2).id, sent.get(2).id, 1));
    assertTrue(favorites.changes > 0);
    FavoriteChat counted = core.getChatLoader().findFavoriteChat(chat.id);
    assertEquals(1, counted.newMsgCount);
    // The counter update stores the new count 1 and the third message as the last one.
    assertEquals(sent.get(2).id, (long) counted.lastMsgId);

    // jobs: the first job of each queue
    core.getJobLoader().insert(job("q1", 2));
    // Inserted after the time-2 job, yet it is the one found first for "q1", so order comes from
    // creation time, not insertion.
    core.getJobLoader().insert(job("q1", 1));
    core.getJobLoader().insert(job("q2", 3));
    assertEquals(2, core.getJobLoader().countByQueueAndType("q1", "send_user_messages"));
    assertEquals(1, core.getJobLoader().findFirstByQueueId("q1").creationTime.getMillis());
    // Two queues, so two jobs: one per queue.
    assertEquals(2, core.getJobLoader().listAll().size());
  }

  private ContentResolver resolver() {
    return core.getContext().getContentResolver();
  }

  private void open(long id) {
    core.getDatabaseManager().openAccount(account(id, "me@example.com"));
  }

  private static Account2 account(long id, String jid) {
    Account2 account = new Account2();
    account.id = id;
    account.jid = jid;
    return account;
  }

  /**
   * The databases directory may not exist before any database has been opened.
   */
  private android.database.sqlite.SQLiteDatabase plainDb(long id) {
    File file = core.getContext().getDatabasePath("account" + id + ".db");
    file.getParentFile().mkdirs();
    return android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
  }

  private static List<String> columns(android.database.sqlite.SQLiteDatabase db, String table) {
    // LIMIT 0 returns no rows but still gives the column names.
    try (Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
      return Arrays.asList(c.getColumnNames());
    }
  }

  /** A group chat owned by the user, who is its one member, on device "guid-1". */
  private Chat groupChatOf(User owner, String key, String name) {
    Group group = new Group();
    group.chatKey = key;
    group.name = name;
    group.ownerId = owner.id;
    // The group is inserted before group.id is read for the chat, so the chat points at the stored
    // row.
    core.getGroupLoader().insert(group);
    Chat chat = new Chat();
    chat.groupId = group.id;
    chat.key = key;
    core.getChatDao().insert(chat);
    ChatMember member = new ChatMember();
    member.guid = "guid-1";
    member.userId = owner.id;
    member.chatKey = chat.key;
    core.getChatMemberDao().addMembers(chat, Collections.singletonList(member));
    return chat;
  }

  private static User user(String jid, String name) {
    User user = new User();
    user.jid = jid;
    user.name = name;
    return user;
  }

  private static Message message(long chatId, long authorId, String text, long time) {
    Message message = new Message();
    message.chatId = chatId;
    message.authorId = authorId;
    message.setContent(new TextPayload(text));
    message.creationTime = new DateTime(time);
    message.lastChangedTime = time;
    // Marked unread so getUnreadMessages returns them.
    message.readStatus = "in_unread";
    return message;
  }

  private static Job job(String queueId, long time) {
    Job job = new Job();
    job.queueId = queueId;
    job.type = "send_user_messages";
    job.creationTime = new DateTime(time);
    return job;
  }

  private CountingObserver observe(Uri uri) {
    CountingObserver observer = new CountingObserver();
    resolver().registerContentObserver(uri, true, observer);
    return observer;
  }

  /**
   * Passing a null handler makes onChange run on the thread that reports the change, so the count
   * is up to date right after the DAO call.
   */
  private static class CountingObserver extends ContentObserver {
    int changes;

    CountingObserver() {
      super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
      changes++;
    }
  }
}
