/*
 * Shows outcomes to the user and opens a few screens, all as static helpers. Every message path
 * hands its work to MainThread.runOnMainThread, then picks a dialog when the context is an
 * Activity and a long toast otherwise. The many error helpers differ only in which string resource
 * they pass to showError.
 */
package com.sellerio.lib.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.sellerio.lib.R;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.lib.util.MainThread;

/**
 * Tells the user about outcomes: a dialog over a screen, or a toast where only a context is at
 * hand (an application context cannot show a dialog). Callers may be on any thread; what shows is
 * shown on the main thread.
 */
public final class ActivityNavigator {
	/**
	 * Only static helpers; no instance is made.
	 */
	private ActivityNavigator() {
	}

	public static void showToast(final Context context, final int message) {
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The instanceof test runs inside the runnable, so the choice is made on the main thread; an
	 * application or service context falls back to showToast, which posts once more.
	 */
	public static void showMessage(final Context context, final int message) {
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (context instanceof Activity) {
					Dialogs.showMessage(context, message);
				} else {
					showToast(context, message);
				}
			}
		});
	}

	public static void showError(Context context, int message) {
		showMessage(context, message);
	}

	/**
	 * Same dialog-or-toast choice as showMessage, for text that is not a resource.
	 */
	public static void showError(final Context context, final String message) {
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (context instanceof Activity) {
					Dialogs.showMessage(context, message, null, null);
				} else {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Every no-argument error helper below (unexpected, generic, unknown, navigateToError,
	 * reportError) ends here with the general error string.
	 */
	public static void showError(Context context) {
		showError(context, R.string.sf__general_error);
	}

	public static void showUnexpectedError(Context context) {
		showError(context);
	}

	public static void showGenericError(Context context) {
		showError(context);
	}

	public static void showUnknownError(Context context) {
		showError(context);
	}

	/**
	 * Always a toast, even over an activity.
	 */
	public static void showErrorToast(Context context) {
		showToast(context, R.string.sf__general_error);
	}

	public static void showNetworkError(Context context) {
		showError(context, R.string.sf__login_failed_msg_network);
	}

	public static void navigateToError(Activity activity) {
		showError(activity);
	}

	public static void reportError(Activity activity) {
		showError(activity);
	}

	public static void showDownloadError(Context context) {
		showError(context, R.string.sf__file_download_error);
	}

	public static void showOpenError(Context context) {
		showError(context, R.string.sf__chat_no_handler_for_the_file);
	}

	public static void showStorageError(Context context) {
		showError(context, R.string.sf__storage_unavailable);
	}

	public static void showUpdateError(Context context) {
		showError(context, R.string.sf__update_failed);
	}

	public static void closeActivity(Activity activity) {
		activity.finish();
	}

	/**
	 * Opens the storage settings, where the user can make the shared storage available.
	 */
	public static void navigateTo(Context context) {
		Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
		// The context may be an application context, and starting an activity from one needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
