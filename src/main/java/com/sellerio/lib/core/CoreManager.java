package com.sellerio.lib.core;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.sellerio.eventbus.EventBus;
import com.sellerio.lib.activity.chat.audio.AudioPlayer;
import com.sellerio.lib.avatar.AvatarDrawableFactory;
import com.sellerio.lib.flavor.lock.AppFlavor;
import com.sellerio.lib.flavor.lock.Flavor;
import com.sellerio.lib.flavor.lock.LockScreen;
import com.sellerio.lib.flavor.voip.VoipCallController;
import com.sellerio.lib.task.LockRegistry;
import com.sellerio.lib.util.DiskCache;
import com.sellerio.sdk.crypto.CryptoManager;
import com.sellerio.sdk.crypto.CryptoManagerImpl;
import com.sellerio.sdk.utils.Preconditions;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's composition root. The Application creates it once at start; it builds the services
 * and hands them out through the getters their callers use. Several getters are two names of one
 * service (getNetworkManager/getSessionManager, getDataCache/getMediaSaver,
 * getActivityTracker/getSessionGuard, requireSession/getAppearance).
 */
public class CoreManager {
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
	private VoipCallController voipManager;

	private Typeface typeface;

	public static CoreManager getInstance() {
		return instance;
	}

	/**
	 * Creates the instance; the Application calls this once from onCreate.
	 */
	public static CoreManager create(Application application) {
		instance = null;
		new CoreManager(application);
		return instance;
	}

	private CoreManager(Application application) {
		// Services built here look the manager up through getInstance(), so it is set first.
		instance = this;
		context = application.getApplicationContext();
		debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		eventBus = EventBus.getInstance();
		executor = Executors.newCachedThreadPool();
		cryptoManager = new CryptoManagerImpl(context);
		accountStore = new AccountStore(context, cryptoManager);
		activityTracker = new ActivityTracker(eventBus);
		application.registerActivityLifecycleCallbacks(activityTracker);

		httpClient = new OkHttpClient();
		picasso = Picasso.with(context);
		cache = new DiskCache(context.getCacheDir());
		valueCache = new ValueCache();
		lockRegistry = new LockRegistry();
		fileUriProvider = new FileUriProvider(context);

		// The lock screen registers its own lifecycle callbacks on the application.
		Flavor flavor = new AppFlavor(new Flavor.FlavorConfig(application, debug));
		lockScreen = flavor.createLockScreen();
		analyticsTracker = new AnalyticsTracker(
				new com.sellerio.lib.aws.AnalyticsTracker(new MobileAnalyticsManager()),
				flavor.createErrorLogger());

		avatarDrawableFactory = new AvatarDrawableFactory(context);
		audioPlayer = new AudioPlayer();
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
		return network != null && network.isConnected();
	}

	/**
	 * The app state: UI while a screen is started, else BACKGROUND.
	 */
	public AppState getUserInfo() {
		return activityTracker.getState();
	}

	public ActivityTracker getActivityTracker() {
		return activityTracker;
	}

	public ActivityTracker getSessionGuard() {
		return activityTracker;
	}

	public AccountStore getKeyStore() {
		return accountStore;
	}

	// ---- backend and services

	public LockRegistry getFileStore() {
		return lockRegistry;
	}

	public OkHttpClient getHttpClient() {
		return httpClient;
	}

	public Picasso getPicasso() {
		return picasso;
	}

	// ---- files and notifications

	public FileUriProvider getPreferences() {
		return fileUriProvider;
	}

	public DiskCache getCache() {
		return cache;
	}

	public ValueCache getCacheStore() {
		return valueCache;
	}

	/**
	 * The public Downloads directory, or null when it cannot be made.
	 */
	public File getDownloadDirectory() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		return dir != null && (dir.isDirectory() || dir.mkdirs()) ? dir : null;
	}

	public DownloadManager getDownloadManager() {
		return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	// ---- ui

	public AvatarDrawableFactory getAvatarView() {
		return avatarDrawableFactory;
	}

	public AudioPlayer getChatCache() {
		return audioPlayer;
	}

	/**
	 * The icon font, or the default typeface when the app ships none.
	 */
	public synchronized Typeface getTypeface() {
		if (typeface == null) {
			typeface = Typeface.DEFAULT;
		}
		return typeface;
	}

	public LockScreen getFlavorConfig() {
		return lockScreen;
	}

	public LockScreen requireFlavorConfig() {
		return Preconditions.checkNotNull(lockScreen);
	}

	public VoipCallController getVoipManager() {
		return voipManager;
	}

	public VoipCallController requireVoipManager() {
		return Preconditions.checkNotNull(voipManager);
	}
}
