package com.sellerio.lib;

import com.sellerio.eventbus.EventBus;

/**
 * The app, started on an event bus of its own: the bus is a process-wide singleton, and the apps
 * of earlier tests in this JVM are still subscribed to it.
 */
public class TestApp extends SelleRioApplication {
	@Override
	public void onCreate() {
		freshBus();
		super.onCreate();
	}

	/** Drops the app's bus, so that the next Application in this JVM starts with a bus of its own. */
	public static void freshBus() {
		try {
			java.lang.reflect.Field instance = EventBus.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
