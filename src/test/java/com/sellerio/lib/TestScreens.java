package com.sellerio.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Waits on the app's background work and starts its screens as Android would, for the screen tests. */
public final class TestScreens {
	private TestScreens() {
	}

	/** Runs the main looper until the condition holds (at most about 30 s: the build machine may be busy). */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1200; i++) {
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out: " + what);
	}

	/** The task's result once it completed; its error is thrown. */
	public static <T> T result(final bolts.Task<T> task) throws Exception {
		await("task", task::isCompleted);
		if (task.isFaulted()) throw task.getError();
		return task.getResult();
	}

	/** Creates the activity and, unless it finished in onCreate as Android allows, shows it. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Starts the activity the given one started last. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent);
	}

	/** The shown text view with the text in the list or screen, laid out on a tall screen; null when none. */
	public static TextView findText(View root, String text) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 4000);
		return find(root, text);
	}

	private static TextView find(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
