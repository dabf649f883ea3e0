package com.sellerio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import com.sellerio.lib.activity.FavoritesActivity;
import com.sellerio.lib.activity.LoginActivity;
import com.sellerio.lib.core.CoreManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;



/**
 * The app's start against the server stand-in: the launcher shows the login screen, a signed-in
 * user comes back straight to the favorites screen, and signing out returns to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@ClassRule
	public static final TestServer server = new TestServer();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A device has an id; the database keys are derived from it.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
	}

	@Test
	public void startsToLoginThenASignedInUserRestartsIntoFavoritesAndSignsOutToLogin() throws Exception {
		TestAccounts.register(server.getUrl(), "alice", "secret1");
		Activity login = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(login instanceof LoginActivity);
		assertFalse(login.isFinishing());
		((EditText) login.findViewById(R.id.login_field)).setText("alice");
		((EditText) login.findViewById(R.id.password_field)).setText("secret1");
		((SwitchCompat) login.findViewById(R.id.save_password_switch)).setChecked(true);
		login.findViewById(R.id.login_button).performClick();
		Intent next = awaitStarted(FavoritesActivity.class);
		assertEquals("alice@chat.example", CoreManager.getInstance().requireSession().getJid());

		// A restart has no session in memory: the launcher restores it from the saved login and
		// forwards to the favorites screen.
		CoreManager.getInstance().setSession(null);
		Activity restarted = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(restarted.isFinishing());
		next = awaitStarted(FavoritesActivity.class);
		assertEquals("alice@chat.example", CoreManager.getInstance().requireSession().getJid());

		// Sign out from the favorites menu.
		Activity favorites = launch(next);
		shadowOf(favorites).clickMenuItem(R.id.sf__menu_action_logout);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitStarted(LoginActivity.class);
		assertNull(CoreManager.getInstance().getSession());
		assertNull(CoreManager.getInstance().getAccountStore().getSavedAccount());
	}

	@Test
	public void aReleaseBuildHandsErrorsToCrashReporting() {
		CoreManager.getInstance().getEventLogger().reportException(new IllegalStateException("reported"));
		boolean reported = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
			reported |= item.throwable != null && "reported".equals(item.throwable.getMessage());
		}
		assertTrue(reported);
	}


	private static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// As on a device, an activity that finishes in onCreate is not started.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		Activity activity = controller.get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Waits (work runs on background threads) until the app starts an activity of the type. */
	private Intent awaitStarted(Class<? extends Activity> type) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null && intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}
}
