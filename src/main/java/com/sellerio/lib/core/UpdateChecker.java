package com.sellerio.lib.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.FeatureFlags;
import com.sellerio.lib.model.ConnectionChangedEvent;
import com.sellerio.lib.model.ContextHolder;
import com.sellerio.lib.model.SessionStartedEvent;
import com.sellerio.lib.util.MainThread;
import com.sellerio.lib.util.ValueHolder;
import com.sellerio.sdk.backend.AppUpdate;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import bolts.Task;

/**
 * Asks the chat backend for the latest version of the app. A version newer than the installed one is
 * posted on the main thread as a ContextHolder, on which the screens show the update dialog. When the
 * settings have the automatic check on, it runs once a session, as soon as the session's first
 * connection to the backend is up.
 */
public class UpdateChecker {
	private final Context context;
	private final ChatManager chatManager;
	private final EventBus eventBus;
	private final Executor executor;
	private volatile boolean checkDue;

	public UpdateChecker(Context context, ChatManager chatManager, EventBus eventBus, Executor executor) {
		this.context = context;
		this.chatManager = chatManager;
		this.eventBus = eventBus;
		this.executor = executor;
		eventBus.register(this);
	}

	@Subscribe
	public void onEvent(SessionStartedEvent event) {
		checkDue = true;
	}

	@Subscribe
	public void onEvent(ConnectionChangedEvent event) {
		if (!checkDue || !chatManager.isSessionActive()) return;
		CoreManager core = CoreManager.getInstance();
		// The session is read once: a sign-out on another thread may clear it meanwhile.
		UserSession session = core.getSession();
		if (session == null) return;
		checkDue = false;
		ValueHolder<String> updateUrl = core.getAppConfig().getUpdateUrl();
		if (FeatureFlags.updateCheckSupported && updateUrl != null && session.getSettings().isCheckForUpdates()) {
			createUpdateTask(updateUrl.getValue());
		}
	}

	/**
	 * The latest version on the given channel, or null when the backend has none.
	 */
	public Task<Attachment> createUpdateTask(final String updateUrl) {
		return Task.call(new Callable<Attachment>() {
			@Override
			public Attachment call() throws Exception {
				AppUpdate update = chatManager.checkForUpdates(updateUrl);
				Attachment attachment = update != null ? new Attachment(update) : null;
				if (attachment != null && isNewerVersion(attachment)) {
					MainThread.postEventOnBus(eventBus, new ContextHolder(attachment), null);
				}
				return attachment;
			}
		}, executor);
	}

	public boolean isNewerVersion(Attachment update) {
		try {
			return update.getVersionCode() > context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
