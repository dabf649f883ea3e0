/*
 * Drives the app's update flow against a local test server under Robolectric. Before each test,
 * signIn registers and signs in a user with a new name. publish uploads an archive to the server's
 * storage, announces it as a version, and tells the shadow package manager what package info to
 * report for the path where the download cache keeps that file. checkAndDownload taps the settings
 * entry, accepts the offer, runs the captured download service by hand, and waits for success or
 * failure. Each test then checks what followed: an installer intent, a mismatch dialog, or nothing
 * cached.
 */
package com.sellerio.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import com.sellerio.lib.R;
import com.sellerio.lib.TestAccounts;
import com.sellerio.lib.TestApp;
import com.sellerio.lib.TestScreens;
import com.sellerio.lib.TestServer;
import com.sellerio.lib.core.ContactTransferRequest;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.FileDownloadService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The update check from the settings screen: the server publishes a newer version, the app offers
 * it, downloads it and hands it to the installer only when it is signed like the installed app. The
 * automatic check, on unless the settings turn it off, offers it once as a session starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UpdateTest {
	/**
	 * One server serves every test in the class, so its users and published updates carry over
	 * from one test to the next.
	 */
	@ClassRule
	public static final TestServer server = new TestServer();
	/**
	 * Static so the count survives across test instances: pre-incremented, it gives "updater1",
	 * then "updater2", and no two tests register the same name on the shared server.
	 */
	private static int users;
	private final Application app = RuntimeEnvironment.getApplication();
	private CoreManager core;

	@Before
	public void signIn() throws Exception {
		// Robolectric leaves the device id unset, so it is written before anything that signs in
		// can read it.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		String user = "updater" + ++users;
		TestAccounts.register(server.getUrl(), user, "secret1");
		core = CoreManager.getInstance();
		final bolts.Task<Void> signIn = core.getSessionManager().signIn(user + "@chat.example", "secret1", true);
		// Polls only until the sign-in task has completed; its result is not inspected here.
		AccountScreensTest.await("signed in", new Callable<Boolean>() {
			@Override public Boolean call() { return signIn.isCompleted(); }
		});
	}

	/** Puts an APK on the server's storage and publishes it as a newer version, signed as given. */
	private Uri publish(int versionCode, String signature) throws Exception {
		// Each version code gets its own storage path, e.g. 999001 gives
		// ".../updates/app-999001.apk", so later publishes never overwrite an earlier archive.
		String url = server.getUrl() + "/updates/app-" + versionCode + ".apk";
		HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		try (OutputStream out = put.getOutputStream()) {
			// The body only has to exist on the server; the package details the app reads come
			// from the shadow set below, not from these bytes.
			out.write(new byte[] {'P', 'K', 3, 4});
		}
		// Stops the test here if the storage did not accept the upload, before anything is
		// published.
		assertEquals(200, put.getResponseCode());
		// The version name is derived from the code, e.g. 999001 is published as "9.999001".
		server.getState().publishUpdate(null, versionCode, "9." + versionCode, url, "Faster start");
		// What the package manager reads from the downloaded archive.
		Uri uri = Uri.parse(url);
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] {new Signature(signature)};
		// The package info is registered under the file that the cache's "completed" directory
		// holds for this uri, so the app's check of the downloaded archive sees this package name
		// and signature.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(core.getCache().subDir("completed").fileFor(uri).getPath(), archive);
		return uri;
	}

	/** Checks for updates on the settings screen, accepts the offer and lets Android run the download. */
	private void checkAndDownload(final SettingsActivity settings) throws Exception {
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
		Preference check = fragment.findPreference("check_for_updates");
		// Calls the preference's listener directly instead of clicking through the preference
		// list.
		check.getOnPreferenceClickListener().onPreferenceClick(check);
		// The offer arrives asynchronously as a dialog fragment tagged "update", so it must be
		// awaited before its button can be pressed.
		AccountScreensTest.await("update offered", new Callable<Boolean>() {
			@Override public Boolean call() { return settings.getFragmentManager().findFragmentByTag("update") != null; }
		});
		DialogFragment offer = (DialogFragment) settings.getFragmentManager().findFragmentByTag("update");
		((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click, which starts the download service that is captured
		// next.
		ShadowLooper.idleMainLooper();
		Intent download = shadowOf(app).getNextStartedService();
		final Uri uri = ((ContactTransferRequest) download.getParcelableExtra("request")).getUri();
		// Robolectric only records started services, so the service is built and given the start
		// command here with the recorded intent.
		Robolectric.buildService(FileDownloadService.class, download).create().startCommand(0, 1);
		AccountScreensTest.await("download done or failed", new Callable<Boolean>() {
			@Override public Boolean call() {
				// Precedence makes this (no "update" and no "update-downloading" fragment) or
				// (failure notification shown and the cache no longer downloading the uri): the
				// first means the download finished, the second that it failed.
				return settings.getFragmentManager().findFragmentByTag("update") == null
						&& settings.getFragmentManager().findFragmentByTag("update-downloading") == null
						|| downloadFailedShown() && !core.getDownloadCache().isActive(uri);
			}
		});
	}

	/** Whether the app notified that a download failed. */
	private boolean downloadFailedShown() {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// String.valueOf turns a missing text into "null", which never equals the error
			// string, so notifications without text are skipped.
			if (app.getString(R.string.sf__file_download_error).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
		}
		return false;
	}

	@Test
	public void updateDownloadedAndSignatureChecked() throws Exception {
		// The installed app gets the signature that the first published archive repeats and the
		// second one does not.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0a0b0c")};
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent opens the login screen, which passes the signed-in user on to the
		// favorites screen.
		FavoritesActivity favorites = TestScreens.next(TestScreens.launch(LoginActivity.class, launch).get(), FavoritesActivity.class).get();
		shadowOf(favorites).clickMenuItem(R.id.sf__menu_action_settings);
		SettingsActivity settings = TestScreens.next(favorites, SettingsActivity.class).get();

		publish(999001, "0a0b0c");
		checkAndDownload(settings);
		// A matching signature ends in an install request for the downloaded archive with the
		// package archive MIME type.
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// A higher version code than the one just offered, so the check has a newer version to
		// offer again.
		publish(999002, "0d0e0f");
		checkAndDownload(settings);
		// A different signature starts no activity and leaves the mismatch message on the latest
		// dialog.
		assertNull("an update signed by another key is not installed", shadowOf(settings).getNextStartedActivity());
		assertEquals(settings.getString(R.string.sf__update_signature_does_not_match),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// An update missing from the storage fails: the server's 404 page is not kept as the update.
		String missing = server.getUrl() + "/updates/app-999004.apk";
		// Published without uploading anything, so fetching it gets the server's 404.
		server.getState().publishUpdate(null, 999004, "9.999004", missing, "Faster start");
		checkAndDownload(settings);
		assertNull("a 404 answer is not cached as the update", core.getDownloadCache().getCachedFile(Uri.parse(missing)));
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void updateOfferedOnTheFirstScreenAfterSignIn() throws Exception {
		// Published before the launch, so the automatic check as the session starts already finds
		// it; nothing is uploaded because the test stops at the offer.
		server.getState().publishUpdate(null, 999003, "9.999003", server.getUrl() + "/updates/app-999003.apk", "Faster start");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final FavoritesActivity favorites = TestScreens.next(TestScreens.launch(LoginActivity.class, launch).get(), FavoritesActivity.class).get();
		AccountScreensTest.await("update offered", new Callable<Boolean>() {
			@Override public Boolean call() { return favorites.getFragmentManager().findFragmentByTag("update") != null; }
		});
	}
}
