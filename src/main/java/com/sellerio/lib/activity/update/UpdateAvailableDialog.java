/*
 * Dialog offering an app update described by an Attachment, with buttons to update now, postpone
 * or open settings. The attachment must be set through setUpdate before the dialog is first shown;
 * it is saved in the instance state and read back in onCreate after recreation. Choosing update
 * hands the attachment's URI to UpdateDownloadDialog, which downloads it and starts the install.
 */
package com.sellerio.lib.activity.update;

import static com.sellerio.sdk.utils.Preconditions.checkArgument;
import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.SettingsActivity;
import com.sellerio.lib.core.Attachment;
import com.sellerio.lib.core.CoreManager;

public class UpdateAvailableDialog extends DialogFragment {
	private Attachment update;

	public void setUpdate(Attachment update) {
		this.update = checkNotNull(update);
	}

	/**
	 * Returns the fragment already registered under tag, so a dialog restored by the
	 * FragmentManager is reused instead of duplicated; otherwise it returns a fresh, unadded
	 * instance that callers still have to set up and show.
	 */
	public static UpdateAvailableDialog getInstance(Activity activity, String tag) {
		UpdateAvailableDialog result;
		FragmentManager fm = activity.getFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment != null) {
			result = (UpdateAvailableDialog) fragment;
		} else {
			result = new UpdateAvailableDialog();
		}
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("update", update);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			update = (Attachment) savedInstanceState.getParcelable("update");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Fails when neither setUpdate nor the restored state supplied an attachment.
		checkArgument(this.update != null);
		// The attachment's name fills the version placeholder, and its MIME type is passed as the
		// description.
		String message = buildMessage(getResources(), update.getName(), update.getMimeType());

		final Activity activity = getActivity();
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.sf__update_dialog_title)
				.setMessage(message)
				.setPositiveButton(R.string.sf__update, downloadListener)
				.setNegativeButton(R.string.sf__not_now, laterListener)
				.setNeutralButton(R.string.sf__settings, settingsListener)
				.create();
		return dialog;
	}

	private final DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final Activity activity = getActivity();
			UpdateDownloadDialog updateDialog = UpdateDownloadDialog.getInstance(activity, "update-downloading");
			FragmentManager fm = activity.getFragmentManager();
			// The download dialog is shown only if nothing is added under "update-downloading", so
			// repeated taps don't stack dialogs; setCancelable(false) leaves the Cancel button as
			// the way to stop it.
			if (!updateDialog.isAdded()) {
				Uri downloadUri = update.getUri();
				updateDialog.setCancelable(false);
				updateDialog.setDownloadUri(downloadUri);
				updateDialog.show(fm, "update-downloading");
			}
		}
	};

	private final DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final Activity activity = getActivity();
			Intent intent = new Intent(activity, SettingsActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * The postponement time stored is epoch milliseconds from System.currentTimeMillis().
	 */
	private final DialogInterface.OnClickListener laterListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// remember when the update was postponed
			CoreManager.getInstance().getAccountStore().setUpdatePostponedAt(System.currentTimeMillis());
		}
	};

	/**
	 * With a non-empty description, the longer template has every {version_name} and {description}
	 * replaced, e.g. name "2.1" and description "fixes" fill both. A null or empty description
	 * picks the template that has only {version_name}.
	 */
	private static String buildMessage(Resources res, String versionName, String description) {
		final String message;
		if (!TextUtils.isEmpty(description)) {
			message = res.getString(R.string.sf__update_dialog_body_with_description)
					.replace("{version_name}", versionName)
					.replace("{description}", description);
		} else {
			message = res.getString(R.string.sf__update_dialog_body_without_description)
					.replace("{version_name}", versionName);
		}
		return message;
	}
}
