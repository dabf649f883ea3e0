/*
 * Builds and holds every long-lived service of the app and exposes them through getters. The
 * constructor first publishes the instance, then creates services in dependency order: crypto and
 * the account store, activity tracking, HTTP and image loading, caches, the flavor's lock screen
 * and logging, then the chat backend and everything that listens on the event bus. Database access
 * is lazy: the DAO getters go through the two content providers, which are fetched once over the
 * event bus. The REST client, file storage credentials and S3 client are also made on first use,
 * and setSession drops the storage ones so the next account gets its own.
 */
package com.sellerio.lib.core;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.sellerio.lib.aws.AmazonLoginIdentityProvider;
import com.sellerio.stubserver.LocalCognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.sellerio.eventbus.EventBus;
import com.sellerio.lib.activity.FavoritesActivity;
import com.sellerio.lib.activity.chat.audio.AudioPlayer;
import com.sellerio.lib.avatar.AvatarDrawableFactory;
import com.sellerio.lib.avatar.AvatarImageFactory;
import com.sellerio.lib.flavor.lock.AppFlavor;
import com.sellerio.lib.flavor.lock.Flavor;
import com.sellerio.lib.crypto.DataCipher;
import com.sellerio.lib.data.AccountDataProvider;
import com.sellerio.lib.data.CommonDataProvider;
import com.sellerio.lib.data.DatabaseManager;
import com.sellerio.lib.data.model.Account2;
import com.sellerio.lib.data.model.AccountDao;
import com.sellerio.lib.data.model.AccountDataDao;
import com.sellerio.lib.data.model.ChatDao;
import com.sellerio.lib.data.model.ChatLoader;
import com.sellerio.lib.data.model.ChatMemberDao;
import com.sellerio.lib.data.model.ContactDao;
import com.sellerio.lib.data.model.GroupLoader;
import com.sellerio.lib.data.model.JobLoader;
import com.sellerio.lib.data.model.MessageStore;
import com.sellerio.lib.data.model.UserDao;
import com.sellerio.lib.flavor.lock.LockScreen;
import com.sellerio.lib.flavor.voip.DefaultVoipFactory;
import com.sellerio.lib.flavor.voip.VoipCallController;
import com.sellerio.lib.flavor.voip.VoipFactory;
import com.sellerio.lib.model.ProviderHolder;
import com.sellerio.lib.chatstate.ChatState;
import com.sellerio.lib.chatstate.OtrStatusManager;
import com.sellerio.lib.chatstate.TypingTracker;
import com.sellerio.lib.message.MessageDispatcher;
import com.sellerio.lib.message.ReceiptUpdater;
import com.sellerio.lib.peer.PeerRegistry;
import com.sellerio.lib.rest.RestClientFactory;
import com.sellerio.lib.rest.SelleRioRest;
import com.sellerio.lib.task.JobManager;
import com.sellerio.lib.task.LockRegistry;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.lib.util.DiskCache;
import com.sellerio.lib.util.ValueHolder;
import com.sellerio.sdk.crypto.CryptoManager;
import com.sellerio.sdk.backend.websocket.WebSocketApi;
import com.sellerio.sdk.crypto.CryptoManagerImpl;
import com.sellerio.sdk.utils.Preconditions;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's composition root. The Application creates it once at start; it builds the services
 * and hands them out through the getters their callers use.
 */
public class CoreManager {
	/**
	 * Volatile so other threads see the published reference; it is set inside the constructor,
	 * before the rest is built.
	 */
	private static volatile CoreManager instance;

	private final Context context;
	private final boolean debug;
	private final EventBus eventBus;
	private final Executor executor;
	private final CryptoManager cryptoManager;
	private final AccountStore accountStore;
	private final ActivityTracker activityTracker;
	private final OkHttpClient httpClient;
	private final Picasso picasso;
	private final DiskCache cache;
	private final ValueCache valueCache;
	private final LockRegistry lockRegistry;
	private final FileUriProvider fileUriProvider;
	private final AnalyticsTracker analyticsTracker;
	private final LockScreen lockScreen;
	private final AvatarDrawableFactory avatarDrawableFactory;
	private final AudioPlayer audioPlayer;
	/**
	 * Not final, unlike most services, but only the constructor assigns it.
	 */
	private VoipCallController voipManager;
	private final AppEventLogger eventLogger;
	/**
	 * Holds a null update channel, which asks for the default one.
	 */
	private final AppConfig appConfig = new AppConfig(new ValueHolder<String>(null));
	private final UpdateChecker updateChecker;
	private ProviderHolder providers;
	private DatabaseManager databaseManager;
	private DataCipher dataCipher;
	/**
	 * Volatile because setSession and getSession run without the lock.
	 */
	private volatile UserSession session;
	private final ChatManager chatManager;
	private final SessionManager sessionManager;
	private final TokenStore tokenStore;
	private SelleRioRest restClient;
	private final com.sellerio.lib.session.SessionManager secureSessions;
	private final JobManager jobManager;
	private final MessageDispatcher dispatcher;
	private final ReceiptUpdater receiptUpdater;
	private final NotificationHub notificationHub;
	private final ChatNotifier chatNotifier;
	private final DownloadCache downloadCache;
	private final OtrStatusManager otrStatusManager;
	private final TypingTracker typingTracker;
	private final PeerRegistry peerRegistry;
	private final ContactManager contactManager;
	private final PresenceTracker presenceTracker;
	private final AvatarImageFactory avatarImageFactory;
	private final ChatState chatState;
	private final String serverUrl;
	/**
	 * Made on first use and reset by setSession, both under the instance lock.
	 */
	private CognitoCredentialsProvider cognitoProvider;
	private AmazonS3 s3Client;

	private Typeface typeface;

	/**
	 * Returns whatever the last create stored; null before the first create.
	 */
	public static CoreManager getInstance() {
		return instance;
	}

	/**
	 * Creates the instance; the Application calls this once from onCreate.
	 */
	public static CoreManager create(Application application) {
		// Cleared first so the returned value is the new instance, which the constructor stores.
		instance = null;
		new CoreManager(application);
		return instance;
	}

	private CoreManager(Application application) {
		// Services built here look the manager up through getInstance(), so it is set first.
		instance = this;
		context = application.getApplicationContext();
		// Debug builds are told apart by the installed package's FLAG_DEBUGGABLE bit.
		debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		eventBus = EventBus.getInstance();
		// One cached pool serves the background work handed out through getExecutor.
		executor = Executors.newCachedThreadPool();
		cryptoManager = new CryptoManagerImpl(context);
		// Needs cryptoManager, so it comes after it.
		accountStore = new AccountStore(context, cryptoManager);
		activityTracker = new ActivityTracker(eventBus);
		// From here on, each activity start and stop of the application updates the tracker's UI
		// or BACKGROUND state.
		application.registerActivityLifecycleCallbacks(activityTracker);

		httpClient = new OkHttpClient();
		// Image loading shares the one OkHttpClient through a request handler.
		picasso = new Picasso.Builder(context).addRequestHandler(new com.sellerio.lib.image.EncryptedImageHandler(httpClient)).build();
		cache = new DiskCache(context.getCacheDir());
		valueCache = new ValueCache();
		lockRegistry = new LockRegistry();
		fileUriProvider = new FileUriProvider(context);

		// The lock screen registers its own lifecycle callbacks on the application.
		Flavor flavor = new AppFlavor(new Flavor.FlavorConfig(application, debug));
		lockScreen = flavor.createLockScreen();
		// Analytics pairs the mobile analytics client with the flavor's error logger, so the
		// flavor is made first.
		analyticsTracker = new AnalyticsTracker(
				new com.sellerio.lib.aws.AnalyticsTracker(new MobileAnalyticsManager()),
				flavor.createErrorLogger());

		avatarDrawableFactory = new AvatarDrawableFactory(context);
		audioPlayer = new AudioPlayer();
		eventLogger = new AppEventLogger(analyticsTracker);

		// The chat backend and the file storage, reached at the address of the sellerio.server
		// setting.
		serverUrl = System.getProperty("sellerio.server", "https://chat.example");
		// Overwrites the constant's default so file links point at the same server, with the
		// bucket path appended.
		AppConstants.bucketUri = Uri.parse(serverUrl + "/ioscognitodemo");
		String backendUri = serverUrl.replaceFirst("^http", "ws");
		// ChatManager comes before the session, update and job services, which all take it.
		chatManager = new ChatManager(this, new WebSocketApi(context, cryptoManager, backendUri, null), eventBus);
		sessionManager = new SessionManager(context, executor, accountStore, chatManager);
		tokenStore = new TokenStore(context, eventBus);
		updateChecker = new UpdateChecker(context, chatManager, eventBus, executor);

		// The message pipeline: end-to-end sessions, the job queue, the dispatcher of sent and
		// received messages, receipts, chat OTR states, typing, peers and contacts.
		secureSessions = new com.sellerio.lib.session.SessionManager(chatManager, eventBus);
		// Gets this manager itself; fields assigned further down are still null while the
		// constructor runs.
		jobManager = new JobManager(this, eventBus, chatManager);
		notificationHub = new NotificationHub(context);
		chatNotifier = new ChatNotifier(notificationHub, eventBus);
		// Downloads share the file uri provider and disk cache made above.
		downloadCache = new DownloadCache(context, fileUriProvider, cache);
		dispatcher = new MessageDispatcher(this, eventBus);
		receiptUpdater = new ReceiptUpdater(eventBus);
		otrStatusManager = new OtrStatusManager(this, eventBus);
		typingTracker = new TypingTracker(eventBus);
		peerRegistry = new PeerRegistry(eventBus);
		contactManager = new ContactManager(eventBus);
		presenceTracker = new PresenceTracker(this, eventBus, chatManager);
		avatarImageFactory = new AvatarImageFactory(this);
		chatState = new ChatState(this);
		// Built last, once the notification hub and analytics it depends on exist; the factory's
		// session becomes the VoIP controller.
		voipManager = new DefaultVoipFactory(new VoipFactory.VoipDependencies(this, context, eventBus, notificationHub, analyticsTracker)).createSession();
	}

	public Context getContext() {
		return context;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public Executor getExecutor() {
		return executor;
	}

	public CryptoManager getCryptoManager() {
		return cryptoManager;
	}

	// ---- session

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
		// No connectivity service or no active network counts as offline, and so does a network
		// that exists but is not connected.
		return network != null && network.isConnected();
	}

	/**
	 * The app state: UI while a screen is started, else BACKGROUND.
	 */
	public AppState getAppState() {
		// Delegates to the tracker, whose count of started activities decides the state.
		return activityTracker.getState();
	}

	public ActivityTracker getActivityTracker() {
		return activityTracker;
	}

	public AccountStore getAccountStore() {
		return accountStore;
	}

	// ---- backend and services

	public LockRegistry getLockRegistry() {
		return lockRegistry;
	}

	public OkHttpClient getHttpClient() {
		return httpClient;
	}

	public Picasso getPicasso() {
		return picasso;
	}

	// ---- files and notifications

	public FileUriProvider getFileUriProvider() {
		return fileUriProvider;
	}

	public DiskCache getCache() {
		return cache;
	}

	public ValueCache getValueCache() {
		return valueCache;
	}

	/**
	 * The public Downloads directory, or null when it cannot be made.
	 */
	public File getDownloadDirectory() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// An existing directory is returned as is; otherwise mkdirs must succeed, else null.
		return dir != null && (dir.isDirectory() || dir.mkdirs()) ? dir : null;
	}

	public DownloadManager getDownloadManager() {
		// Looked up on each call; no instance is kept.
		return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	// ---- ui

	public AvatarDrawableFactory getAvatarDrawableFactory() {
		return avatarDrawableFactory;
	}

	public AvatarImageFactory getAvatarLoader() {
		return avatarImageFactory;
	}

	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	/**
	 * The icon font, or the default typeface when the app ships none.
	 */
	public synchronized Typeface getTypeface() {
		// Set once under the lock; every call after the first returns the same object.
		if (typeface == null) {
			typeface = Typeface.DEFAULT;
		}
		return typeface;
	}

	public LockScreen getLockScreen() {
		return lockScreen;
	}

	public LockScreen requireLockScreen() {
		// For callers that cannot go on without a lock screen; getLockScreen returns the field as
		// is.
		return Preconditions.checkNotNull(lockScreen);
	}

	public VoipCallController getVoipManager() {
		return voipManager;
	}

	public VoipCallController requireVoipManager() {
		return Preconditions.checkNotNull(voipManager);
	}

	// ---- data

	public AppEventLogger getEventLogger() {
		return eventLogger;
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}

	public UpdateChecker getUpdateChecker() {
		return updateChecker;
	}

	/**
	 * The device-bound hasher; the account databases' legacy passphrases come from it.
	 */
	public synchronized DataCipher getDataCipher() {
		// Made once, on first request, under the instance lock.
		if (dataCipher == null) {
			dataCipher = new DataCipher();
		}
		return dataCipher;
	}

	public void setSession(UserSession session) {
		// The session field is written before taking the lock; then the storage credentials and S3
		// client are dropped together so the next getS3Client builds both for the new account.
		this.session = session;
		synchronized (this) {
			// the file storage credentials belong to the account of the session
			cognitoProvider = null;
			s3Client = null;
		}
	}

	public UserSession getSession() {
		return session;
	}

	public UserSession requireSession() {
		// Like getSession, but passes the value through Preconditions.checkNotNull for callers
		// that need a signed-in account.
		return Preconditions.checkNotNull(session);
	}

	/**
	 * The two content providers hand themselves over when a ProviderHolder is posted; they
	 * register on the bus when they are created. Acquiring each one first makes sure it was
	 * created (a host that starts providers lazily creates it here).
	 */
	private synchronized ProviderHolder providers() {
		// Built once; later calls return the cached holder, whichever DAO getter asks, since all
		// of them go through here under the lock.
		if (providers == null) {
			for (Class<?> provider : new Class<?>[] {CommonDataProvider.class, AccountDataProvider.class}) {
				ContentProviderClient client = context.getContentResolver()
						.acquireContentProviderClient(AndroidCompat.getProviderAuthority(context, provider));
				// A provider that cannot be acquired yields null; there is nothing to release and
				// the loop goes on to the next.
				if (client != null) {
					client.release();
				}
			}
			ProviderHolder holder = new ProviderHolder();
			// Posting on the bus lets each created provider fill in the holder before the getters
			// below read it.
			eventBus.post(holder);
			holder.getCommonProvider();
			holder.getAccountProvider();
			providers = holder;
		}
		return providers;
	}

	private AccountDataProvider accountData() {
		// Every per-account DAO getter goes through here, so the first one triggers the provider
		// lookup.
		return providers().getAccountProvider();
	}

	public synchronized DatabaseManager getDatabaseManager() {
		if (databaseManager == null) {
			// Built once from the common provider and the account data provider, both reached
			// through providers().
			databaseManager = new DatabaseManager(providers().getCommonProvider(), accountData());
		}
		return databaseManager;
	}

	public AccountDao getAccountDao() {
		// Unlike the other DAO getters, the account table comes from the common provider, not the
		// per-account one.
		return providers().getCommonProvider().getAccountDb();
	}

	public UserDao getUserDao() {
		// The getters from here to getJobLoader each read one table of the account data provider;
		// none caches its result.
		return accountData().getUserProvider();
	}

	public ChatDao getChatDao() {
		return accountData().getChatProvider();
	}

	public ChatMemberDao getChatMemberDao() {
		return accountData().getChatMemberProvider();
	}

	public GroupLoader getGroupLoader() {
		return accountData().getGroupProvider();
	}

	public ChatLoader getChatLoader() {
		return accountData().getFavoriteChatProvider();
	}

	public MessageStore getMessageStore() {
		return accountData().getMessageProvider();
	}

	public AccountDataDao getAccountDataDao() {
		return accountData().getAccountPropertyProvider();
	}

	public ContactDao getContactDao() {
		return accountData().getContactProvider();
	}

	public JobLoader getJobLoader() {
		return accountData().getJobProvider();
	}

	public ChatManager getChatManager() {
		return chatManager;
	}

	/**
	 * Runs a full sync of the chats with the backend.
	 */
	public void startSync() {
		chatManager.startSync();
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public TokenStore getTokenStore() {
		return tokenStore;
	}

	public synchronized SelleRioRest getRestClient() {
		if (restClient == null) {
			// Built on first use with an SSL context made from the app's assets.
			restClient = RestClientFactory.create(SslContextFactory.createSslContext(context.getAssets()));
		}
		return restClient;
	}

	/**
	 * The server no longer accepts the account (or the device was locked and the user agreed):
	 * sign out, then the favorites screen opens in a new task; finding no session, it ends a
	 * device lock and hands over to the login screen.
	 */
	public void logout() {
		logout(null);
	}

	private void logout(final Account2 erased) {
		// signOut(true) runs first; continueWith runs the continuation whatever the outcome, on
		// the UI thread, so the new screen opens even if sign-out failed.
		sessionManager.signOut(true).continueWith(new bolts.Continuation<Void, Void>() {
			@Override
			public Void then(bolts.Task<Void> task) {
				// Only clearSession passes an account to close; plain logout passes null.
				if (erased != null) getDatabaseManager().closeAccount(erased);
				Intent intent = new Intent(context, FavoritesActivity.class);
				// The application context needs NEW_TASK to start an activity; CLEAR_TASK drops
				// any screens left in the old task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
				return null;
			}
		}, bolts.Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * The server asked to erase this device: the account is signed out and its database deleted.
	 */
	public void clearSession() {
		UserSession session = getSession();
		// With no session, or no stored account for its jid, logout gets null and closes no
		// account.
		logout(session == null ? null : getAccountDao().findByJid(session.getJid()));
	}

	public ChatState getChatState() {
		return chatState;
	}

	public PresenceTracker getPresenceTracker() {
		return presenceTracker;
	}

	/**
	 * The file storage's credentials for the signed-in account; its identity comes from the
	 * backend's Amazon login.
	 */
	public synchronized CognitoCredentialsProvider getCognitoProvider() {
		if (cognitoProvider == null) {
			// The identity provider uses the saved account, its alias id and the REST client, so
			// the REST client may be created here.
			cognitoProvider = new LocalCognitoCredentialsProvider(new AmazonLoginIdentityProvider(
					accountStore.getSavedAccount(), accountStore.getAliasId(), getRestClient()));
		}
		return cognitoProvider;
	}

	public synchronized AmazonS3 getS3Client() {
		if (s3Client == null) {
			// Credentials come from getCognitoProvider, so building the client also builds the
			// credentials on first use.
			s3Client = new AmazonS3Client(getCognitoProvider());
			// The S3 client talks to the chat server itself; with path-style access, object
			// addresses take the form server/bucket/key, matching the bucketUri set in the
			// constructor.
			s3Client.setEndpoint(serverUrl);
			s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		}
		return s3Client;
	}

	public com.sellerio.lib.session.SessionManager getSecureSessions() {
		return secureSessions;
	}

	public JobManager getJobManager() {
		return jobManager;
	}

	public MessageDispatcher getMessageDispatcher() {
		return dispatcher;
	}

	public ChatNotifier getChatNotifier() {
		return chatNotifier;
	}

	public DownloadCache getDownloadCache() {
		return downloadCache;
	}

	public ReceiptUpdater getReceiptUpdater() {
		return receiptUpdater;
	}

	public OtrStatusManager getOtrStatusManager() {
		return otrStatusManager;
	}

	public TypingTracker getTypingTracker() {
		return typingTracker;
	}

	public PeerRegistry getPeerRegistry() {
		return peerRegistry;
	}

	public ContactManager getContactManager() {
		return contactManager;
	}
}
