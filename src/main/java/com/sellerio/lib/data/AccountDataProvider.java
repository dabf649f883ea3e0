/*
 * Serves an Android content provider over one encrypted SQLCipher database per account.
 * createRouter builds a uri for each content path, hands those uris to the DAO objects exposed by
 * the getters, and registers a handler per path on a HandlerRouter that serves the CRUD calls.
 * openAccount installs an AccountDatabaseHelper for the account's file into the shared
 * DatabaseAccessor, which every handler uses to reach the database. While no helper is set, the
 * public query and write methods report an exception and return null or 0. AccountDatabaseHelper
 * creates the schema, rebuilds it on a downgrade, a very old upgrade or a failed upgrade, and
 * otherwise runs a fall-through chain of migrations.
 */
package com.sellerio.lib.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.base.BaseProvider;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.HandlerRouter;
import com.sellerio.lib.data.base.ProviderOps;
import com.sellerio.lib.data.base.ScopedProvider;
import com.sellerio.lib.data.base.SqlTableHandler;
import com.sellerio.lib.data.base.TableContentPath;
import com.sellerio.lib.data.base.TableUri;
import com.sellerio.lib.data.model.Account2;
import com.sellerio.lib.data.model.AccountData;
import com.sellerio.lib.data.model.AccountDataDao;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatDao;
import com.sellerio.lib.data.model.ChatLoader;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.data.model.ChatMemberDao;
import com.sellerio.lib.data.model.Contact;
import com.sellerio.lib.data.model.ContactDao;
import com.sellerio.lib.data.model.FavoriteChat;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.GroupLoader;
import com.sellerio.lib.data.model.Job;
import com.sellerio.lib.data.model.JobLoader;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.MessageStore;
import com.sellerio.lib.data.model.UserDao;
import com.sellerio.lib.data.model.cursor.ChatMemberUpdate;
import com.sellerio.lib.data.model.cursor.ChatUserProvider;
import com.sellerio.lib.data.model.cursor.FavoriteChatProvider;
import com.sellerio.lib.data.model.cursor.FavoriteChatQuery;
import com.sellerio.lib.data.model.cursor.FavoriteChatUpdate;
import com.sellerio.lib.data.model.cursor.JobQueueProvider;
import com.sellerio.lib.data.model.cursor.MessageCiphertextUpdate;
import com.sellerio.lib.data.model.cursor.MessageProvider;
import com.sellerio.lib.data.model.cursor.SearchProvider;
import com.sellerio.lib.data.model.cursor.SendInfoQuery;
import com.sellerio.lib.data.model.cursor.SentIndexUpdate;
import com.sellerio.lib.data.model.cursor.UserProvider;
import com.sellerio.lib.data.model.cursor.UserUpsert;
import com.sellerio.lib.data.schema.AccountSchema;
import com.sellerio.lib.data.schema.AddColumn;
import com.sellerio.lib.data.schema.ColumnDef;
import com.sellerio.lib.data.schema.DropTable;
import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.UniqueIndex;
import com.sellerio.lib.data.schema.v19.ContactMigration;
import com.sellerio.lib.data.c.b.ChatUserMigration;
import com.sellerio.lib.data.c.c.UserMigration;
import com.sellerio.lib.data.c.d.ChatGroupMigration;
import com.sellerio.lib.data.c.d.GroupMigration;
import com.sellerio.lib.data.c.e.GroupMemberMigration;
import com.sellerio.lib.data.c.f.ChatKeyMigration;
import com.sellerio.lib.data.c.g.MessageMigration;
import com.sellerio.lib.data.c.h.GroupOwnerMigration;
import com.sellerio.lib.data.c.i.MessageKeyMigration;
import com.sellerio.lib.data.c.j.MessageSentIndexMigration;
import com.sellerio.lib.data.c.j.ChatMemberMigration;
import com.sellerio.lib.data.db.actionmessagetype.ActionMessageTypeMigration;
import com.sellerio.lib.data.db.chat.ChatTableMigration;
import com.sellerio.lib.data.db.chatmembertargetindex.ChatMemberTargetIndexMigration;
import com.sellerio.lib.data.db.favoritechat.FavoriteChatTableMigration;
import com.sellerio.lib.data.db.messageids.MessageIdsTableMigration;
import com.sellerio.lib.data.db.chatmemberuniqueguid.ChatMemberUniqueGuidMigration;
import com.sellerio.lib.data.db.chatmembersentindex.ChatMemberSentIndexMigration;
import com.sellerio.lib.data.db.group.GroupTableMigration;
import com.sellerio.lib.data.migration.chatmember.ChatMemberTableMigration;
import com.sellerio.lib.data.migration.message.MessageTableMigration;
import com.sellerio.lib.model.ProviderHolder;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.SqlHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The DbLifecycle methods openAccount, closeAll and closeAccount are the only places that change
 * which database file the provider serves.
 */
public class AccountDataProvider extends BaseProvider implements DatabaseManager.DbLifecycle {

	/**
	 * Non-null exactly while an account is open; isAccountOpen treats this field as the open flag,
	 * and closeAll sets it back to null.
	 */
	private AccountDatabaseHelper dbHelper;
	/**
	 * Created once in onCreate and shared by every handler registered in createRouter, so
	 * switching accounts only swaps the helper inside it, not the handlers.
	 */
	private DatabaseAccessor dbAccessor;

	/**
	 * These DAO fields are assigned in createRouter and stay null until the router has been built.
	 */
	private UserDao userProvider;
	private ChatDao chatProvider;
	private GroupLoader groupProvider;
	private MessageStore messageProvider;
	private ChatLoader favoriteChatProvider;
	private JobLoader jobProvider;
	private ChatMemberDao chatMemberProvider;
	private ContactDao contactProvider;
	private AccountDataDao accountPropertyProvider;


	public UserDao getUserProvider() {
		return userProvider;
	}

	public ChatDao getChatProvider() {
		return chatProvider;
	}
	
	public ChatMemberDao getChatMemberProvider() {
		return chatMemberProvider;
	}

	public GroupLoader getGroupProvider() {
		return groupProvider;
	}

	public MessageStore getMessageProvider() {
		return messageProvider;
	}

	public ContactDao getContactProvider() {
		return contactProvider;
	}

	public ChatLoader getFavoriteChatProvider() {
		return favoriteChatProvider;
	}

	public AccountDataDao getAccountPropertyProvider() {
		return accountPropertyProvider;
	}

	public JobLoader getJobProvider() {
		return jobProvider;
	}

    /**
     * Reacts to a ProviderHolder posted on the event bus by storing this provider in it; this only
     * works after onCreate has registered the instance with the bus.
     */
    @Subscribe
    public void onEvent(ProviderHolder holder) {
        holder.setAccountProvider(this);
    }

	@Override
	public boolean onCreate() {
        // The SQLCipher native libraries are loaded before any database object is created.
        Context context = Preconditions.checkNotNull(getContext());
        SQLiteDatabase.loadLibs(context);
		// createRouter passes dbAccessor to every handler, so it has to exist before the router is
		// built, or the handlers would hold null.
		dbAccessor = new DatabaseAccessor(context);
        EventBus eventBus = EventBus.getInstance();
        eventBus.register(this);
		return super.onCreate();
	}

	@Override
	protected ProviderOps createRouter(UriMatcher uriMatcher) {
		// The sub-path uris are created before their parent DAOs because constructors such as
		// MessageStore, ChatLoader, JobLoader and ChatMemberDao take them as arguments.
		HandlerRouter router = new HandlerRouter();

		Context context = requireContext();
        // The authority comes from the provider's registration for this class, so every uri below
        // shares it.
        String contentAuthority = AndroidCompat.getProviderAuthority(context, getClass());

		TableUri users = new TableUri(contentAuthority, "users");
		// The same TableUri object goes to both the DAO and the handler, so client calls and
		// routing agree on the path.
		userProvider = new UserDao(context, users);
		router.addHandler(new UserUpsert(dbAccessor, users));

		TableContentPath usersContacts = new TableContentPath(contentAuthority,
				"contacts/users");
		router.addHandler(new UserProvider(dbAccessor, usersContacts));

		TableContentPath contacts = new TableContentPath(contentAuthority,
				"contacts");
		// ContactDao gets both the plain contacts path and the joined contacts/users path that
		// UserProvider serves.
		contactProvider = new ContactDao(context, contacts, usersContacts);
		router.addHandler(new SqlTableHandler(contacts, Contact.TABLE,
				dbAccessor, 5));

		MessageProvider.MessageUri messageOutdated =
				new MessageProvider.MessageUri(contentAuthority, "messages/outdated");
		router.addHandler(new MessageProvider(dbAccessor, messageOutdated));

		SearchProvider.SearchUri search = new SearchProvider.SearchUri(contentAuthority);
		router.addHandler(new SearchProvider(dbAccessor, search));

		SendInfoQuery.SendInfoUri sendInfo = new SendInfoQuery.SendInfoUri(contentAuthority);
		router.addHandler(new SendInfoQuery(dbAccessor, sendInfo));

		TableContentPath updateCiphertexts = new TableContentPath(contentAuthority,
				"messages/update_ciphertexts");
		router.addHandler(new MessageCiphertextUpdate(dbAccessor,
				updateCiphertexts));

		TableUri messages = new TableUri(contentAuthority, "messages");
		// The message DAO combines the main messages uri with four special paths: ciphertext
		// updates, search, outdated messages and send info. Each of those paths is routed to its
		// own handler above.
		messageProvider = new MessageStore(context, messages,
				updateCiphertexts, search, messageOutdated, sendInfo);
		router.addHandler(new ScopedProvider(messages, Message.TABLE,
				dbAccessor));

		TableContentPath favoriteChatMessages =
				new TableContentPath(contentAuthority, "favorite_chat_message");
		router.addHandler(new FavoriteChatProvider(dbAccessor, favoriteChatMessages));

		TableContentPath favoriteChatUnreadMessages =
				new TableContentPath(contentAuthority, "unread_chat_message");
		router.addHandler(new FavoriteChatQuery(dbAccessor,
				favoriteChatUnreadMessages));

		TableContentPath favoriteChatUpdate =
				new TableContentPath(contentAuthority, "favorite_chats/update");
		router.addHandler(new FavoriteChatUpdate(dbAccessor, favoriteChatUpdate));

		TableUri favoriteChats = new TableUri(contentAuthority, "favorite_chats");
		// The favorite chats DAO gets the main uri plus the favorite message, unread message and
		// update paths registered just before it.
		favoriteChatProvider = new ChatLoader(context, favoriteChats,
				favoriteChatMessages, favoriteChatUnreadMessages, favoriteChatUpdate);
		router.addHandler(new ScopedProvider(favoriteChats, FavoriteChat.TABLE,
				dbAccessor));

		TableUri chats = new TableUri(contentAuthority, "chats");
		chatProvider = new ChatDao(context, chats);
		router.addHandler(new ScopedProvider(chats, Chat.TABLE,
				dbAccessor));
		
		TableContentPath accountData =
				new TableContentPath(contentAuthority, "account_property");
		accountPropertyProvider = new AccountDataDao(context, accountData);
		router.addHandler(new SqlTableHandler(accountData, AccountData.table, dbAccessor, 5));

		TableContentPath jobQueueFirst =
				new TableContentPath(contentAuthority, "jobs/first");
		router.addHandler(new JobQueueProvider(dbAccessor, jobQueueFirst));

		TableUri jobs = new TableUri(contentAuthority, "jobs");
		jobProvider = new JobLoader(context, jobs, jobQueueFirst);
		router.addHandler(new ScopedProvider(jobs, Job.TABLE, dbAccessor));

		TableUri groups = new TableUri(contentAuthority, "group");
		groupProvider = new GroupLoader(context, groups);
		router.addHandler(new ScopedProvider(groups, Group.TABLE, dbAccessor));

		ChatMemberUpdate.ChatMembersUri chatMembersUri = new ChatMemberUpdate.ChatMembersUri(contentAuthority);
		router.addHandler(new ChatMemberUpdate(dbAccessor, chatMembersUri));

		ChatUserProvider.ChatUserUri chatUserUri = new ChatUserProvider.ChatUserUri(contentAuthority);
		// ChatUserProvider receives chatMembersUri as well as its own uri.
		router.addHandler(new ChatUserProvider(dbAccessor, chatUserUri, chatMembersUri));

		SentIndexUpdate.SentIndexUri chatMemberUpdateUri = new SentIndexUpdate.SentIndexUri(contentAuthority);
		router.addHandler(new SentIndexUpdate(dbAccessor, chatMemberUpdateUri));

		TableUri chatMember = new TableUri(contentAuthority, "chat_member");
		// ChatMemberDao is given the three chat member side paths, so those handlers are
		// registered first.
		chatMemberProvider = new ChatMemberDao(context, chatMember, chatMembersUri, chatUserUri,
				chatMemberUpdateUri);
		router.addHandler(new ScopedProvider(chatMember, ChatMember.TABLE, dbAccessor, null));

		// Registering the router with a UriCodeRegistry over the provider's UriMatcher is the step
		// that makes the handlers added above reachable by uri.
		router.attach(new UriCodeRegistry(uriMatcher));

		return router;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any uri.
		return null;
	}

	@Override
	public void openAccount(Account2 account, DbConfig cfg) {
		// Closing first keeps at most one helper open, so switching from one account to another
		// releases the previous database.
		closeAll();
		String databaseFileName = getDatabaseFileName(account);
		Context context = requireContext();
		// The helper is built with schema version 57. An existing file with a lower version goes
		// through AccountDatabaseHelper.onUpgrade, and one with a higher version goes through
		// handleDowngrade.
		dbHelper = new AccountDatabaseHelper(context, account, cfg,
				databaseFileName, 57);
        // Once the accessor has the helper, the guarded CRUD methods start passing calls to the
        // router.
        dbAccessor.setHelper(dbHelper);
    }

	@Override
	public void closeAll() {
		// Calling this with no account open does nothing, so it is safe to call repeatedly.
		if (dbHelper == null) {
			return;
		}
        // The accessor is cleared before the helper is closed, so handlers are not handed a
        // closing helper.
        dbAccessor.setHelper(null);
        dbHelper.close();
        dbHelper = null;
	}

	@Override
	public void closeAccount(Account2 account) {
		// Deletes the account's file from the app's database directory and ignores the boolean
		// result. This method does not close or clear the current helper itself.
		String databaseFileName = getDatabaseFileName(account);
        Context context = requireContext();
        File path = context.getDatabasePath(databaseFileName);
		path.delete();
	}

	private static String getDatabaseFileName(Account2 account) {
        // Locale.ENGLISH keeps %d in ASCII digits on any device, so account id 42 always maps to
        // the file account42.db.
        return String.format(Locale.ENGLISH, "account%d.db", account.id);
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Each CRUD override calls isAccountOpen first. With no open account, queries and inserts
		// return null and counts return 0, instead of reaching a handler whose accessor has no
		// helper.
		return !isAccountOpen() ? null : super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return !isAccountOpen() ? null : super.insert(uri, values);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		return !isAccountOpen() ? 0 : super.bulkInsert(uri, values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return !isAccountOpen() ? 0 : super.delete(uri, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return !isAccountOpen() ? 0 : super.update(uri, values, selection, selectionArgs);
	}

	private boolean isAccountOpen() {
		// A closed account is not an error for the caller. It is only reported to the event logger
		// as a RuntimeException, and the caller gets false.
		boolean opened = dbHelper != null;
		if (!opened) {
			CoreManager.getInstance().getEventLogger().reportException(new RuntimeException("access for closed account database"));
		}
		return opened;
	}

    /**
     * Adapts the current helper to the DbAccess interface the handlers use. The resolver is fixed
     * for its lifetime, but the helper changes with each openAccount and closeAll.
     */
    private static class DatabaseAccessor implements DbAccess {

		/**
		 * Null between closeAll and the next openAccount. getReadableDb and getWritableDb
		 * dereference it, so callers must stay behind the isAccountOpen checks.
		 */
		private AccountDatabaseHelper helper;
		private final ContentResolver resolver;

        DatabaseAccessor(Context context) {
            this.resolver = context.getContentResolver();
        }

        void setHelper(AccountDatabaseHelper helper) {
            this.helper = helper;
        }

        @Override
        public ContentResolver getResolver() {
            return resolver;
        }

        @Override
        public SQLiteDatabase getReadableDb() {
            return helper.getReadable();
        }

        @Override
        public SQLiteDatabase getWritableDb() {
            return helper.getWritable();
        }
    }

    /**
     * Owns the schema lifecycle of one account's encrypted database. The account is kept because
     * the version 36 migration needs its jid.
     */
    private static class AccountDatabaseHelper extends EncryptedDbHelper {

		private final Account2 account;

		AccountDatabaseHelper(Context context, Account2 account, DbConfig cfg,
                              String databaseName, int version) {
			super(context, databaseName, cfg, null, version);
			this.account = Preconditions.checkNotNull(account);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			AccountSchema.createAll(db);
		}

		/**
		 * Used as the fallback for downgrades, versions below 7 and any exception thrown from
		 * migrate. It discards every row, because dropAll runs before createAll.
		 */
		private void rebuildSchema(SQLiteDatabase db) {
			AccountSchema.dropAll(db);
			AccountSchema.createAll(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int
				newVersion) {

			// The downgrade check comes first, so a lower target version never reaches the
			// migration chain.
			if (newVersion < oldVersion) {
				handleDowngrade(db, oldVersion, newVersion);
				return;
			}
			// Versions 1 through 6 have no migration steps and are always rebuilt from scratch.
			if (oldVersion < 7) {
				rebuildSchema(db);
				return;
			}

			// Any exception from a step, including the deliberate one at the end of migrate, ends
			// in a full rebuild instead of a failed open.
			try {
				migrate(db, oldVersion);
			} catch (Exception e) {
				e.printStackTrace();
				rebuildSchema(db);
			}
		}

		/**
		 * Starts at the case for oldVersion and falls through from there. A start from 7 to 53
		 * runs every step through case 53. Case 53 or 54 then breaks to the code after the switch,
		 * which throws. So, for example, an upgrade from 30 to 57 runs steps 30 to 53 and is still
		 * rebuilt by onUpgrade. A start at 55 runs both steps 55 and 56 and returns normally, and
		 * 56 runs only step 56.
		 */
		private void migrate(SQLiteDatabase db, int oldVersion) {
			// Each step falls through, so all later steps run as well
			switch (oldVersion) {
				case 7:
					new TableBuilder.Builder("otr_chat_state").primaryKey("_id").index("chat_id", false)
							.column("full_jid", false).column("state", false)
							.uniqueKey(new String[]{"chat_id"}).build().execute(db);
					new AddColumn("chat", "base_jid TEXT");
				case 8:
					new TableBuilder.Builder("otr_property").textPrimaryKey("name").column("value", true).build()
							.execute(db);
				case 9:
					new AddColumn("message",
							new ColumnDef("remote_jid").text().indexed().build()).execute(db);
				case 10:
					new AddColumn("message",
							new ColumnDef("otr_session_id").text().indexed().build()).execute(db);
				case 11:
					// The column is added only when missing, so this step does not fail with a
					// duplicate column error when otr_chat_state already has session_id.
					if (!SqlHelper.hasColumn(db, "otr_chat_state", "session_id")) {
						new AddColumn("otr_chat_state",
								new ColumnDef("session_id").text().indexed().build()).execute(db);
					}
				case 12:
					new AddColumn("message",
							new ColumnDef("sent_time").integer().indexed().build()).execute(db);
				case 13:
					new AddColumn("user",
							new ColumnDef("destruction_timeout").defaultValue(0).build()).execute(db);
				case 14:
					new AddColumn("message",
							new ColumnDef("destruction_timeout").defaultValue(0).build()).execute(db);
				case 15:
					// The table's 13 columns must match the current message table by count and
					// order, because the copy below uses SELECT *. The last four, remote_jid,
					// otr_session_id, sent_time and destruction_timeout, are the columns added in
					// steps 9, 10, 12 and 14, in that order.
					db.execSQL("CREATE TABLE message_tmp "+	"(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"+
							", delivery_id TEXT"+
							", chat_id INTEGER"+
							", author_id INTEGER NOT NULL"+
							", type TEXT NOT NULL"+
							", data TEXT"+
							", creation_time INTEGER NOT NULL"+
							", last_changed_time INTEGER NOT NULL"+
							", status TEXT NOT NULL"+
							", remote_jid TEXT"+
							", otr_session_id TEXT"+
							",sent_time INTEGER"+
							",destruction_timeout INTEGER NOT NULL DEFAULT 0" +
							")");
					db.execSQL("INSERT INTO message_tmp SELECT * FROM message");
					db.execSQL("DROP TABLE message");
					// The new table takes the old name, so later steps that touch message see the
					// rebuilt table.
					db.execSQL("ALTER TABLE message_tmp RENAME TO message");
				case 16:
					new TableBuilder.Builder("account_data").textPrimaryKey("name").column("value", true).build()
							.execute(db);
				case 17:
					new TableBuilder.Builder("job").primaryKey("_id").column("queue_id", false).column("type", false)
							.column("data", true).index("creation_time", false)
							.uniqueKey(new String[]{"queue_id", "creation_time"}).build().execute(db);
				case 18:
					new AddColumn("contact",
							new ColumnDef("status").defaultValue("normal").build()).execute(db);
					new Index("contact", "status").execute(db);
				case 19:
					new ContactMigration().migrate(db);
				case 20:
					new TableBuilder.Builder("`group`").primaryKey("_id").column("key", false).column("name", false)
							.uniqueColumns(new String[]{"key"}).build().execute(db);
					new TableBuilder.Builder("group_member").primaryKey("_id").index("group_id", false)
							.index("user_id", false).uniqueKey(new String[]{"group_id"}).build().execute(db);
					new ChatUserMigration().migrate(db);
				case 21:
					new AddColumn("chat",
							new ColumnDef("history_duration").integer().indexed().build()).execute(db);
					new AddColumn("chat",
							new ColumnDef("hide_messages").integer().indexed().build()).execute(db);
					new AddColumn("chat",
							new ColumnDef("destruction_timeout").defaultValue(0).build()).execute(db);
					db.execSQL(
							"REPlACE INTO chat SELECT chat._id, chat.user_id, chat.group_id, user.history_duration, user.hide_messages, user.destruction_timeout FROM user INNER JOIN chat ON chat.user_id = user._id");
					new UserMigration().migrate(db);
				case 22:
					new AddColumn("`group`", new ColumnDef("active").defaultValue(1).build()).execute(db);
				case 23:
					new AddColumn("`group`", new ColumnDef("self_guid").defaultValue("").build()).execute(db);
					new AddColumn("group_member", new ColumnDef("guid").defaultValue("").build()).execute(db);
					new Index("group_member", "guid").execute(db);
				case 24:
					new AddColumn("message",
							new ColumnDef("read_status").defaultValue("invalid").build()).execute(db);
					// Both CASE expressions read the status from before the update. Status
					// out_read becomes delivered with read_status out_read. Status read becomes
					// received with in_read. Status unread becomes received with in_unread. Any
					// other status stays as it is and gets out_unread.
					db.execSQL(
							"UPDATE message SET status = CASE WHEN status = 'out_read' THEN 'delivered' WHEN status = 'read' OR status = 'unread' THEN 'received' ELSE status END,\n" +
									"read_status = CASE WHEN status = 'out_read' THEN 'out_read' WHEN status = 'read' THEN 'in_read' WHEN status = 'unread' then 'in_unread' ELSE 'out_unread' END");
				case 25:
					new AddColumn("`group`", new ColumnDef("owner_guid").defaultValue("").build()).execute(db);
				case 26:
					new AddColumn("user", new ColumnDef("avatar").text().indexed().build()).execute(db);
				case 27:
					new GroupMigration().migrate(db);
					new ChatGroupMigration().migrate(db);
					// Copies each chat's key from its group's chat_key. Chats with no matching
					// group get NULL.
					db.execSQL(
							"UPDATE chat SET key = (SELECT chat_key FROM `group` WHERE `group`._id = chat.group_id)");
				case 28:
					new AddColumn("chat",
							new ColumnDef("creation_time").integer().indexed().build()).execute(db);
				case 29:
					new GroupMemberMigration().migrate(db);
				case 30:
					new AddColumn("message",
							new ColumnDef("not_read_guids").text().indexed().build()).execute(db);
					new AddColumn("message",
							new ColumnDef("not_delivered_guids").text().indexed().build()).execute(db);
				case 31:
					new ChatKeyMigration().migrate(db);
				case 32:
					new MessageMigration().migrate(db);
				case 33:
					new GroupOwnerMigration().migrate(db);
				case 34:
					new DropTable("otr_chat_state").execute(db);
					new TableBuilder.Builder("otr_chat_state")
							.primaryKey("_id")
							.column("state", false)
							.column("session_id", true)
							.column("user_guid", false)
							.uniqueKey(new String[]{"user_guid"})
							.build()
							.execute(db);
				case 35:
					new MessageKeyMigration().migrate(db);
				case 36:
					new AddColumn("chat",
							new ColumnDef("self_guid").text().indexed().build()).execute(db);

					// The account's jid goes through sqlEscapeString, which quotes and escapes it,
					// before it is embedded in the SQL text.
					StringBuilder selfGuidSB = new StringBuilder();
					selfGuidSB.append("SELECT _id FROM user WHERE jid = ")
							.append(DatabaseUtils.sqlEscapeString(account.jid));
					String userIdSql = selfGuidSB.toString();
					// The builder is reused to build UPDATE chat SET self_guid = (SELECT guid FROM
					// chat_member WHERE chat_member.chat_id = chat._id AND chat_member.user_id =
					// (the user id query)). The UPDATE prefix is inserted at position 0 after the
					// inner parts are appended.
					selfGuidSB = new StringBuilder();
					selfGuidSB.append("SELECT guid FROM chat_member WHERE chat_member.chat_id = chat._id ");
					selfGuidSB.append("AND chat_member.user_id = (");
					selfGuidSB.append(userIdSql);
					selfGuidSB.append(")");
					selfGuidSB.insert(0, "UPDATE chat SET self_guid = (");
					selfGuidSB.append(")");

					// Each chat gets the guid of the account's own member row. A chat where the
					// account has no member row gets NULL.
					db.execSQL(selfGuidSB.toString());
				case 37:
					new AddColumn("chat_member",
							new ColumnDef("send_pointer").integer().indexed().build()).execute(db);
					new Index("message", "sent_time").execute(db);
				case 38:
					new ChatMemberMigration().migrate(db);
					new MessageSentIndexMigration().migrate(db);
				case 39:
					new AddColumn("chat", "otr_status").execute(db);
					new ActionMessageTypeMigration().fixActionMessageTypes(db);
				case 40:
					// Removes the -action suffix from the twelve listed types; for example,
					// call-ended-action becomes call-ended. Every other type keeps its value.
					db.execSQL(
							"UPDATE message SET type = CASE WHEN type = 'screenshot-taken-action' THEN 'screenshot-taken' WHEN type = 'call-ended-action' THEN 'call-ended' WHEN type = 'otr-started-action' THEN 'otr-started' WHEN type = 'chat-enter-action' THEN 'chat-enter' WHEN type = 'participants-added-action' THEN 'participants-added' WHEN type = 'participants-removed-action' THEN 'participants-removed' WHEN type = 'delete-message-action' THEN 'delete-message' WHEN type = 'identity-verification-requested-action' THEN 'identity-verification-requested' WHEN type = 'identity-verification-aborted-action' THEN 'identity-verification-aborted' WHEN type = 'identity-verification-started-action' THEN 'identity-verification-started' WHEN type = 'identity-verification-succeed-action' THEN 'identity-verification-succeed' WHEN type = 'identity-verification-failed-action' THEN 'identity-verification-failed' ELSE type END");
					new com.sellerio.lib.data.db.message.MessageTableMigration().migrate(db);
				case 41:
					// Deletes every chat_member row whose guid equals some chat's self_guid,
					// meaning the rows set up as the account's own membership in step 36.
					db.execSQL("DELETE FROM chat_member WHERE guid IN (SELECT self_guid FROM chat)");
					new ChatTableMigration().migrate(db);
				case 42:
					new com.sellerio.lib.data.db.chatmember.ChatMemberTableMigration().migrate(db);
				case 43:
					new AddColumn("chat_member",
							new ColumnDef("target_sent_index").integer().indexed().build()).execute(db);
					// Each member gets the highest sent_index among messages in its chat. Members
					// of a chat without messages get NULL.
					db.execSQL(
							"UPDATE chat_member SET target_sent_index = (SELECT max(sent_index) FROM message WHERE chat_id = chat_member.chat_id)");
				case 44:
					// The current time in milliseconds is passed to AddColumn as a base-10 string,
					// together with the otr_reset_time definition.
					long now = System.currentTimeMillis();
					String data = Long.toString(now, 10);
					new AddColumn("chat", data,
							new ColumnDef("otr_reset_time").integer().build()).execute(db);
				case 45:
					new UniqueIndex("job", "queue_id");
					new Index("job", "queue_id", "creation_time");
				case 46:
					new ChatMemberTargetIndexMigration().migrate(db);
				case 47:
					new AddColumn("chat", new ColumnDef("sent_index").defaultValue(0).build()).execute(db);
					// ifnull turns a chat with no messages into 0, which matches the column's
					// default of 0.
					db.execSQL(
							"UPDATE chat SET sent_index = (SELECT ifnull(max(sent_index), 0) FROM message WHERE chat_id = chat._id)");
				case 48:
					new FavoriteChatTableMigration().migrate(db);
					new AddColumn("message",
							new ColumnDef("ciphertexts").text().indexed().build()).execute(db);
				case 49:
					new MessageIdsTableMigration().migrate(db);
				case 50:
					new ChatMemberUniqueGuidMigration().migrate(db);
				case 51:
					// Only app_lock is renamed; the other fields are stored under their own names.
					Map<String, String> renameColumns = new HashMap<>();
					renameColumns.put("app_lock", "app_lock_type");
					final String[] fields = new String[]{"history_duration",
							"hide_messages",
							"app_lock",
							"app_lock_pattern"};
					// Copies the settings into account_data as name and value rows. For app_lock
					// the statement is INSERT ... VALUES ('app_lock_type', (SELECT app_lock FROM
					// account_settings)). If account_settings has no row, the subquery stores
					// NULL.
					for (String field : fields) {
						String fieldName = renameColumns.get(field);
						if (fieldName == null) {
							fieldName = field;
						}
						db.execSQL("INSERT INTO account_data (name, value) VALUES ('" +
								fieldName + "', (SELECT " + field +
								" FROM account_settings))");
					}
					// The old settings table is dropped only after all four values have been
					// copied.
					new DropTable("account_settings").execute(db);
				case 52:
					new ChatMemberSentIndexMigration().migrate(db);
					new DropTable("otr_chat_state").execute(db);
					// The table is recreated with a unique member_id, and its rows are not carried
					// over from the dropped table.
					TableBuilder builder = new TableBuilder.Builder("otr_chat_state")
						.primaryKey("_id")
						.column("state", false)
						.column("session_id", true)
						.index("member_id", false)
						.uniqueKey(new String[]{"member_id"})
						.build();
					builder.execute(db);
				case 53:
					new GroupTableMigration().migrate(db);
					// This break leaves the switch and reaches the code that throws, so starting
					// versions 7 through 54 all end in rebuildSchema.
					break;
				case 54:
					break;
				case 55:
					new ChatMemberTableMigration().migrate(db);
				case 56:
					new MessageTableMigration().migrate(db);
				// Versions above 56 have no steps and return at once.
				default:
					return;
			}
			// Upgrades that stop at versions 53 and 54 drop the OTR tables and force a schema rebuild
			new DropTable("otr_chat_state").execute(db);
			new DropTable("otr_property").execute(db);
			// The message text is only a marker. onUpgrade catches the exception and rebuilds the
			// schema.
			throw new RuntimeException("reset DB exception");
		}

		private void handleDowngrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Logged at warn level under the SF tag. No data is preserved, because rebuildSchema
			// drops every table.
			Log.w("SF", "database downgrade from version " +
					oldVersion + " to " + newVersion);
			rebuildSchema(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			if (!db.isReadOnly()) {
				// Enable foreign key constraints
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
		}
	}
}
