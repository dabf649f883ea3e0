package com.sellerio.lib;

import android.app.Application;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.util.DateFormats;

/**
 * The app's Application: sets up the date formats and creates CoreManager, which builds the
 * services and registers the activity lifecycle callbacks (activity tracker, lock screen).
 */
public class SelleRioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		DateFormats.initialize(this);
		CoreManager.create(this);
	}
}
