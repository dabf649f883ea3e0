/*
 * Drives the app's account screens under Robolectric against the server held by the class rule.
 * Before each test, a new user from a static counter is registered and signed in through the
 * core's session manager. start then launches the app from its launcher intent. Helpers open menu
 * screens, pass activity results back by hand and tap views found by their text. After each test
 * the event bus is dropped, so the next test's Application gets a bus of its own. Two tests make
 * the server lock or erase the user's devices, then follow the app's sign-out back through the
 * login screen.
 */
package com.sellerio.lib.activity;

import static com.sellerio.lib.TestScreens.launch;
import static com.sellerio.lib.TestScreens.next;
import static com.sellerio.lib.TestScreens.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.provider.Settings;
import android.widget.TextView;

import com.sellerio.lib.TestApp;
import com.sellerio.lib.R;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.flavor.lock.LockScreen;
import com.sellerio.lib.ui.HistoryDurationSpinner;
import com.sellerio.lib.TestAccounts;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import org.apache.commons.io.IOUtils;


/**
 * The screens of one's own account, settings and the app: a new user registers on
 * the server stand-in, signs in, and works through the screens as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	// Started before the app, whose server addresses follow it.
	@ClassRule
	public static final TestServer server = new TestServer();
	/**
	 * The server keeps its accounts across the class's tests, so a static count gives each test a
	 * new name: alice1, then alice2, and so on.
	 */
	private static int users;
	private CoreManager core;
	private String user;
	/**
	 * Set by start and used by open, which pauses and stops it around each screen it opens, so
	 * start must run before open.
	 */
	private ActivityController<FavoritesActivity> home;

	/**
	 * The app's bus is a static that outlives each test's Application; the next one starts with a
	 * bus of its own, so no service of an earlier test answers its events.
	 */
	@After
	public void resetBus() throws Exception {
		TestApp.freshBus();
	}

	@Before
	public void signIn() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// The pre-increment makes the first test's user alice1 whatever order the tests run in.
		user = "alice" + ++users;
		TestAccounts.register(server.getUrl(), user, "secret1");
		core = CoreManager.getInstance();
		// Registration sent the username and an address at the mail domain; the session signs in
		// with the username at the chat domain.
		final bolts.Task<Void> signIn = core.getSessionManager().signIn(user + "@chat.example", "secret1", true);
		// Polling with the main looper idled lets callbacks posted during sign-in run; a faulted
		// task rethrows its error so the test stops at the cause.
		await("signed in", new Callable<Boolean>() {
			@Override public Boolean call() { return signIn.isCompleted(); }
		});
		if (signIn.isFaulted()) throw signIn.getError();
	}


	/** Runs the main looper until the condition holds. */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		// 400 rounds with 25 ms sleeps give roughly ten seconds, plus the time each idle and check
		// take, before the AssertionError names what was awaited.
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out: " + what);
	}

	/** The app from its launcher: the signed-in user lands on the favorites screen. */
	private FavoritesActivity start() throws Exception {
		// The launch intent opens LoginActivity; with a session already open, next asserts that
		// login started favorites and launches it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sellerio.lib");
		LoginActivity login = launch(LoginActivity.class, launch).get();
		home = next(login, FavoritesActivity.class);
		return home.get();
	}

	/** Opens a screen from the favorites menu; favorites stops behind it. */
	private <T extends Activity> ActivityController<T> open(FavoritesActivity favorites, int menuItem, Class<T> type) {
		// clickMenuItem reports whether the activity handled the item, so an entry the screen does
		// not handle fails the test here.
		assertTrue(shadowOf(favorites).clickMenuItem(menuItem));
		// Favorites is paused before the new screen is created and stopped after it is shown, the
		// order Android uses when one activity covers another.
		home.pause();
		ActivityController<T> screen = next(favorites, type);
		home.stop();
		return screen;
	}

	/** The list position of a preference on the settings screen. */
	private static int position(PreferenceFragment fragment, String key) {
		// Rows are matched by identity against the fragment's Preference object; a key with no row
		// fails with its name.
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == fragment.findPreference(key)) return i;
		}
		throw new AssertionError("no row " + key);
	}

	/** The list row of a preference, as the settings screen shows it. */
	private static View row(PreferenceFragment fragment, String key) {
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		// A null convert view makes the adapter build a fresh row for that position, whose widgets
		// can then be found and used.
		return list.getAdapter().getView(position(fragment, key), null, list);
	}

	@Test
	public void settingsChangeHistoryDurationAndHiding() throws Exception {
		SettingsActivity settings = open(start(), R.id.sf__menu_action_settings, SettingsActivity.class).get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
		// Selecting index 2 is expected to store the third entry of DURATIONS_MS in the session's
		// settings.
		Spinner durations = (Spinner) row(fragment, "history_duration").findViewById(R.id.spinnerWidget);
		durations.setSelection(2);
		// Idling lets selection callbacks posted to the main looper run before the settings are
		// read.
		ShadowLooper.idleMainLooper();
		AppSettings stored = core.requireSession().getSettings();
		assertEquals(HistoryDurationSpinner.DURATIONS_MS[2], (long) stored.getHistoryDuration());

		// Reading the current flag first makes the check hold for either default, because one
		// click must flip it.
		boolean hidden = stored.isHideMessages();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		// A list item click with the row, its position and id 0 is how the list reports a tap on a
		// preference row; the flip is then read from the same stored object.
		list.performItemClick(row(fragment, "hide_messages"), position(fragment, "hide_messages"), 0);
		assertEquals(!hidden, stored.isHideMessages());
	}

	/** Types a PIN on the PIN screen and presses OK, if OK can be pressed. */
	private static void enterPin(PincodeLockActivity screen, String pin) {
		((EditText) screen.findViewById(R.id.pincode_text)).setText(pin);
		// OK stays disabled while the PIN is too short, so clicking only when it is enabled lets
		// the test check the refusal.
		View ok = screen.findViewById(R.id.ok_button);
		if (ok.isEnabled()) ok.performClick();
	}

	/** Closes the finished activity and hands its result to the one that started it. */
	private static void returnResult(ActivityController<? extends Activity> closing, Activity caller) {
		Activity finished = closing.get();
		assertTrue(finished.isFinishing());
		closing.pause().stop().destroy();
		// The finished screen's starting intent ties the result to the caller's pending request;
		// its result code and data go to the caller as if Android returned them.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pinLockAskedOnReturn() throws Exception {
		ActivityController<SettingsActivity> settingsScreen = open(start(), R.id.sf__menu_action_settings, SettingsActivity.class);
		SettingsActivity settings = settingsScreen.get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
		// The lock type list's dialog hands the chosen entry to the preference.
		Preference lockType = fragment.findPreference("app_lock");
		// The listener returns false and so stores nothing directly; it starts the PIN screen, and
		// the lock type reaches the settings only after that screen's result returns.
		assertFalse(lockType.getOnPreferenceChangeListener().onPreferenceChange(lockType, "PIN"));
		ShadowLooper.idleMainLooper();

		ActivityController<PincodeLockActivity> createScreen = next(settings, PincodeLockActivity.class);
		PincodeLockActivity create = createScreen.get();
		enterPin(create, "12");
		assertFalse("a short PIN is refused", create.findViewById(R.id.ok_button).isEnabled());
		((EditText) create.findViewById(R.id.pincode_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// peek leaves the queue untouched, so null means the refused Done started no screen.
		assertNull("the keyboard's Done refuses a short PIN too", shadowOf(create).peekNextStartedActivity());
		enterPin(create, "1234");
		// A valid first entry starts a second PincodeLockActivity; 1243 does not match 1234, so
		// that screen stays open until 1234 is typed again.
		ActivityController<PincodeLockActivity> confirmScreen = next(create, PincodeLockActivity.class);
		PincodeLockActivity confirm = confirmScreen.get();
		enterPin(confirm, "1243");
		assertFalse("a mismatched confirmation is refused", confirm.isFinishing());
		enterPin(confirm, "1234");
		// Results go back innermost first: confirm to create, then create to settings.
		returnResult(confirmScreen, create);
		returnResult(createScreen, settings);
		AppSettings stored = core.requireSession().getSettings();
		assertEquals(LockScreen.LockType.PIN, stored.getAppLockType());

		// The app goes to the background and comes back: the PIN is asked for.
		settingsScreen.pause().stop();
		// Stopping and restarting settings stands for leaving the app and coming back; with a lock
		// set, resuming is expected to start the lock screen.
		settingsScreen.restart().resume();
		ShadowLooper.idleMainLooper();
		PincodeLockActivity lock = next(settings, PincodeLockActivity.class).get();
		enterPin(lock, "4321");
		assertFalse("a wrong PIN is refused", lock.isFinishing());
		enterPin(lock, "1234");
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
	}

	/** Taps the cells of a pattern on the lock-pattern screen, then Done. */
	private static void drawPattern(Activity screen, String cells) {
		// The appended D becomes a tap on Done, so 1478 taps 1, 4, 7 and 8, then Done.
		for (char cell : (cells + "D").toCharArray()) tapButton(screen.getWindow().getDecorView(), cell == 'D' ? "Done" : String.valueOf(cell));
	}

	private static boolean tapButton(View view, String text) {
		// Depth-first from the decor view; performClick returns whether a click listener ran, so a
		// matching button without one does not stop the search.
		if (view instanceof android.widget.Button && text.equals(((TextView) view).getText().toString())) return view.performClick();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tapButton(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	@Test
	public void patternLockAskedOnReturn() throws Exception {
		ActivityController<SettingsActivity> settingsScreen = open(start(), R.id.sf__menu_action_settings, SettingsActivity.class);
		SettingsActivity settings = settingsScreen.get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
		Preference lockType = fragment.findPreference("app_lock");
		assertFalse(lockType.getOnPreferenceChangeListener().onPreferenceChange(lockType, "PATTERN"));
		ShadowLooper.idleMainLooper();

		// The pattern is drawn twice on the same screen, as the entry and then its confirmation,
		// before its result goes back to settings.
		ActivityController<haibison.android.lockpattern.LockPatternActivity> createScreen = next(settings, haibison.android.lockpattern.LockPatternActivity.class);
		drawPattern(createScreen.get(), "1478");
		drawPattern(createScreen.get(), "1478");
		returnResult(createScreen, settings);
		AppSettings stored = core.requireSession().getSettings();
		assertEquals(LockScreen.LockType.PATTERN, stored.getAppLockType());

		settingsScreen.pause().stop();
		settingsScreen.restart().resume();
		ShadowLooper.idleMainLooper();
		// Unlocking uses LockPatternActivityEx, a different class from the screen that created the
		// pattern; 1236 leaves it open.
		LockPatternActivityEx lock = next(settings, LockPatternActivityEx.class).get();
		drawPattern(lock, "1236");
		assertFalse("a wrong pattern is refused", lock.isFinishing());
		drawPattern(lock, "1478");
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
	}

	/**
	 * After a sign-out by the app, it opens favorites, which, finding no session, hands over to the
	 * login screen; the user signs in there again and lands on favorites.
	 */
	private FavoritesActivity signInAgain() throws Exception {
		// Favorites is reopened from the Application rather than from an activity, so the
		// application's shadow is polled.
		await("favorites reopened", new Callable<Boolean>() {
			@Override public Boolean call() { return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; }
		});
		Intent reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FavoritesActivity.class.getName(), reopened.getComponent().getClassName());
		// With no session, favorites finishes in onCreate, so launch leaves it unshown, and the
		// login screen is what it started.
		FavoritesActivity signedOut = launch(FavoritesActivity.class, reopened).get();
		assertTrue(signedOut.isFinishing());
		final LoginActivity login = next(signedOut, LoginActivity.class).get();
		((EditText) login.findViewById(R.id.login_field)).setText(user);
		((EditText) login.findViewById(R.id.password_field)).setText("secret1");
		login.findViewById(R.id.login_button).performClick();
		await("signed in again", new Callable<Boolean>() {
			@Override public Boolean call() { return shadowOf(login).peekNextStartedActivity() != null; }
		});
		return next(login, FavoritesActivity.class).get();
	}

	@Test
	public void deviceLockEndsWithItsSignOut() throws Exception {
		final FavoritesActivity favorites = start();
		// Locking on the server is expected to reach the open favorites screen as a dialog
		// fragment tagged lock-device.
		server.getState().lockDevices(user);
		await("locked dialog", new Callable<Boolean>() {
			@Override public Boolean call() { return favorites.getFragmentManager().findFragmentByTag("lock-device") != null; }
		});
		android.app.DialogFragment locked = (android.app.DialogFragment) favorites.getFragmentManager().findFragmentByTag("lock-device");
		((android.app.AlertDialog) locked.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

		// Confirming the dialog leads to the sign-out; after the user signs in again, no lock
		// dialog may be left.
		FavoritesActivity again = signInAgain();
		ShadowLooper.idleMainLooper();
		assertFalse(again.isFinishing());
		assertNull(again.getFragmentManager().findFragmentByTag("lock-device"));
	}

	@Test
	public void eraseRemovesTheAccountsData() throws Exception {
		String contact = "bob" + users + "@chat.example";
		TestAccounts.register(server.getUrl(), "bob" + users, "secret2");
		start();
		result(core.getContactManager().addContact(contact, 0));
		assertTrue(core.getContactManager().hasContact(contact));
		// Erasing is expected to sign the app out and drop local data, so the contact added above
		// is gone after the new sign-in.
		server.getState().eraseDevices(user);

		signInAgain();
		assertFalse(core.getContactManager().hasContact(contact));
	}

	@Test
	public void companyColoursTintToolbarAndControls() throws Exception {
		server.getState().setCompanyInfo("Acme", "#aa2200", "#0044bb");
		// Signing out, then calling signIn, registers and signs in a further user, so the new
		// session starts after the company info was set.
		final bolts.Task<Void> signOut = core.getSessionManager().signOut(true);
		await("signed out", new Callable<Boolean>() {
			@Override public Boolean call() { return signOut.isCompleted(); }
		});
		signIn();
		final FavoritesActivity favorites = start();
		await("company colours", new Callable<Boolean>() {
			// #aa2200 with full alpha is 0xffaa2200; the status bar takes the first colour and the
			// contacts button the second, 0xff0044bb.
			@Override public Boolean call() { return favorites.getWindow().getStatusBarColor() == 0xffaa2200; }
		});
		com.getbase.floatingactionbutton.FloatingActionButton contacts = (com.getbase.floatingactionbutton.FloatingActionButton) favorites.findViewById(R.id.contacts_button);
		assertEquals(0xff0044bb, contacts.getColorNormal());
	}

	@Test
	public void aboutShowsVersionPolicyAndLicences() throws Exception {
		final AboutActivity about = open(start(), R.id.sf__menu_action_about, AboutActivity.class).get();
		assertTrue(((TextView) about.findViewById(R.id.app_version)).getText().toString().contains("4.0.14"));

		about.findViewById(R.id.link_policy).performClick();
		await("privacy policy opened", new Callable<Boolean>() {
			@Override public Boolean call() { return shadowOf(about).peekNextStartedActivity() != null; }
		});
		// The click starts an intent that wraps the viewer intent; the viewer intent must be a PDF
		// whose content the app serves, starting with the %PDF signature.
		Intent viewer = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", viewer.getType());
		InputStream pdf = about.getContentResolver().openInputStream(viewer.getData());
		assertEquals("%PDF", new String(IOUtils.toByteArray(pdf), 0, 4, "US-ASCII"));

		about.findViewById(R.id.link_acknowledgments).performClick();
		AboutLibrariesActivity libraries = next(about, AboutLibrariesActivity.class).get();
		ViewGroup links = (ViewGroup) libraries.findViewById(R.id.link_container);
		// next takes the screen that each click started; its licence must be over 100 characters,
		// and the link's text is the failure message.
		for (int i = 0; i < links.getChildCount(); i++) {
			links.getChildAt(i).performClick();
			AboutLibraryActivity library = next(libraries, AboutLibraryActivity.class).get();
			String text = ((TextView) library.findViewById(R.id.license)).getText().toString();
			assertTrue(((TextView) links.getChildAt(i)).getText().toString(), text.length() > 100);
		}
	}
}
