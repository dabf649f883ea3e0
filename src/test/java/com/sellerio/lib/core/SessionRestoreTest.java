package com.sellerio.lib.core;

import static com.sellerio.lib.core.SessionManagerTest.await;
import static com.sellerio.lib.core.SessionManagerTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.sellerio.lib.TestServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start's sign-in rule (AccountStore.isLoggedIn, which the login screen asks): a saved login
 * brings the session back after a restart, a login kept for the run only does not, and a sign out
 * leaves nothing to restore. One test: the app's bus outlives each test's Application.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {
	@ClassRule
	public static final TestServer server = new TestServer(true);
	private CoreManager core;
	private ActivityController<Activity> screen;

	@Before
	public void setUp() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		core = CoreManager.getInstance();
		// A screen is showing, so the backend runs while a session exists.
		screen = Robolectric.buildActivity(Activity.class).setup();
	}

	/** The app leaves the screen and its process ends: the backend stops, the memory is gone. */
	private void restart() throws Exception {
		screen.stop();
		ShadowLooper.idleMainLooper();
		core.setSession(null);
	}

	@Test
	public void onlyASavedLoginIsRestoredAfterARestartAndASignOutLeavesNone() throws Exception {
		register(core, "dave", "secret5");
		SessionManager sessions = core.getSessionManager();

		// A login kept for the run only (save password off) is gone after a restart.
		await(sessions.signIn("dave@chat.example", "secret5", false));
		assertTrue(core.getAccountStore().isLoggedIn());
		restart();
		assertFalse(core.getAccountStore().isLoggedIn());

		// A saved login brings the session back.
		await(sessions.signIn("dave@chat.example", "secret5", true));
		core.setSession(null);
		assertTrue(core.getAccountStore().isLoggedIn());
		assertEquals("dave@chat.example", core.requireSession().getJid());

		await(sessions.signOut(false));
		assertNull(core.getSession());
		assertFalse(core.getAccountStore().isLoggedIn());
	}
}
