/*
 * Starts the app's launcher activity under Robolectric against the test server, and follows any
 * forward to the activity the launcher starts. It then prints the final screen's view tree and
 * saves a PNG of it. The server rule wraps the whole class. Each launch sets up an activity and
 * idles the main looper, so posted startup work has run before the next step.
 */
package com.sellerio.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): the server stand-in, then the app in Robolectric through the
 * manifest's Application and launcher activity. Prints the screen's view tree and writes a
 * screenshot to target/app-start.png. Not part of the test run; start it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@ClassRule
	public static final TestServer server = new TestServer();

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// A launcher that forwards at once (a signed-in user) hands over to the screen it starts.
		Intent next;
		// The loop lets a forwarded screen forward again; it stops at a screen that stays open or
		// when nothing was started.
		while (activity.isFinishing() && (next = shadowOf(app).getNextStartedActivity()) != null) {
			activity = launch(next);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Server: " + server.getUrl());
		System.out.println("Screen: " + activity.getClass().getName());
		print(root, "");

		// Native graphics mode makes draw produce real pixels at the laid-out size of the decor
		// view.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/app-start.png");
		// The target directory must already exist, or FileOutputStream throws; try-with-resources
		// closes the file even if compress fails.
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		// The intent's component names the class, which is loaded by name and checked to be an
		// Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible in turn.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				// Ids with no resource name make this throw a RuntimeException, so the raw number
				// is printed instead.
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view.getVisibility() != View.VISIBLE) {
			line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Each nesting level adds two spaces of indent, so the output reads as a tree.
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
