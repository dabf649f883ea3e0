package com.sellerio.lib.core;

import android.app.Activity;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.eventbus.ThreadMode;
import com.sellerio.lib.androidex.ActivityLifecycleAdapter;
import com.sellerio.lib.model.AppStateChangedEvent;
import com.sellerio.lib.model.EmptyRecordI;
import com.sellerio.lib.model.EmptyRecordS;
import com.sellerio.lib.model.EmptyRecordT;
import com.sellerio.lib.model.SessionClosedEvent;
import com.sellerio.lib.model.SessionStartedEvent;

/**
 * Follows the app's screens. The app is in state UI while one of its activities is started, else
 * BACKGROUND; each change posts AppStateChangedEvent. While a user session exists and a screen is
 * started, the backend session runs: EmptyRecordS (backend session started) and EmptyRecordI (UI
 * session started) are posted when that begins, EmptyRecordT (session stopped) when it ends.
 * Leaving for an activity of another app that returns a result (a picker) does not count as a
 * trip to the background.
 */
public class ActivityTracker extends ActivityLifecycleAdapter {
	private final EventBus eventBus;
	private int startedCount;
	private boolean sessionOpen;
	private boolean running;
	private boolean expectingResult;
	// a cold start counts as a return from the background
	private boolean wasInBackground = true;

	public ActivityTracker(EventBus eventBus) {
		this.eventBus = eventBus;
		eventBus.register(this);
	}

	public synchronized AppState getState() {
		return startedCount > 0 ? AppState.UI : AppState.BACKGROUND;
	}

	/**
	 * True once after the app came back from the background.
	 */
	public synchronized boolean wasInBackground() {
		boolean result = wasInBackground;
		wasInBackground = false;
		return result;
	}

	/**
	 * The next activity started for a result belongs to another app; leaving for it is no trip to
	 * the background.
	 */
	public synchronized void markExpectingResult() {
		expectingResult = true;
	}

	public void allowExternalActivity() {
		markExpectingResult();
	}

	@Override
	public void onActivityStarted(Activity activity) {
		synchronized (this) {
			startedCount++;
			if (startedCount != 1) {
				return;
			}
			expectingResult = false;
		}
		eventBus.post(new AppStateChangedEvent());
		update();
	}

	@Override
	public void onActivityStopped(Activity activity) {
		synchronized (this) {
			startedCount--;
			if (startedCount != 0) {
				return;
			}
			if (!expectingResult) {
				wasInBackground = true;
			}
		}
		eventBus.post(new AppStateChangedEvent());
		update();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(SessionStartedEvent event) {
		sessionOpen = true;
		update();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(SessionClosedEvent event) {
		sessionOpen = false;
		update();
	}

	private void update() {
		boolean run = getState() == AppState.UI && sessionOpen;
		if (run != running) {
			running = run;
			if (run) {
				eventBus.post(new EmptyRecordS());
				eventBus.post(new EmptyRecordI());
			} else {
				eventBus.post(new EmptyRecordT());
			}
		}
	}
}
