package com.sellerio.lib.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Prepares the window of a screen that must show at once, such as the call screen: it shows over
 * the lock screen, turns the screen on and keeps it on.
 */
public final class ActivityInjector {
	private ActivityInjector() {
	}

	public static void inject(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
