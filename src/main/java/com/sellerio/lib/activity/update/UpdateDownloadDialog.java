/*
 * Downloads an update APK through the shared download cache while showing progress, then checks
 * that its signatures match the installed app's before starting the system installer. onStart
 * registers for event-bus progress and completion events and decides whether to show progress,
 * start a download or install an already cached file. onStop unregisters, so events arrive only
 * while the dialog is started. The download URI must be set before the first show and survives
 * recreation through the instance state.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.DownloadCache;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.lib.model.ContextDataRequest;
import com.sellerio.lib.model.ResolvedUriRequest;
import com.sellerio.lib.model.FlaggedRequest;
import com.sellerio.lib.ui.ProgressHolder;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class UpdateDownloadDialog extends DialogFragment {
	private Uri downloadUri;

	private ProgressHolder progressView;

	public void setDownloadUri(Uri uri) {
		this.downloadUri = checkNotNull(uri);
	}

	/**
	 * Reuses the fragment under tag if present; the update dialog checks isAdded on it to avoid
	 * showing it twice.
	 */
	public static UpdateDownloadDialog getInstance(Activity activity, String tag) {
		UpdateDownloadDialog result;
		FragmentManager fm = activity.getFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment != null) {
			result = (UpdateDownloadDialog) fragment;
		} else {
			result = new UpdateDownloadDialog();
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			downloadUri = savedInstanceState.getParcelable("download-uri");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("download-uri", downloadUri);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Fails when no URI was set or restored.
		checkArgument(downloadUri != null);

		final Activity activity = getActivity();
		final ProgressHolder progressHolder = ProgressHolder.create(activity);
		// Kept in a field so that progress events can update the view built here.
		progressView = progressHolder;
		final View view = progressHolder.getView();
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.sf__update_downloading_dialog_title)
				.setView(view)
				.setNegativeButton(R.string.sf__cancel, cancelListener)
				.create();
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		final CoreManager core = CoreManager.getInstance();
		core.getEventBus().register(this);
		final DownloadCache dl = core.getDownloadCache();

		// Three cases: a download already running shows its progress; a URI not in the cache
		// starts a download with its notification hidden; a cached file installs at once, as when
		// the dialog reopens after the download finished.
		Progress progress = dl.getProgress(downloadUri);
		if (progress != null) {
			updateProgress(progress);
		} else if (dl.getCachedFile(downloadUri) == null) {
			// download
			dl.createRequest(downloadUri).setNotificationVisible(false).start();
		} else {
			installUpdate();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		CoreManager.getInstance().getEventBus().unregister(this);
	}

	@Subscribe
	public void onEvent(ContextDataRequest e) {
		final Uri uri = e.getUri();
		// Progress events for other URIs are ignored.
		if (downloadUri.equals(uri)) {
			Progress progress = e.getData();
			updateProgress(progress);
		}
	}

	@Subscribe
	public void onEvent(ResolvedUriRequest e) {
		// Only the update's own download installs; marking it resolved keeps the cache's own
		// "download success" message away.
		if (downloadUri.equals(e.getUri())) {
			e.markUriResolved();
			installUpdate();
		}
	}

	@Subscribe
	public void onEvent(FlaggedRequest flag) {
		// Marks every FlaggedRequest it receives while started, whatever its URI.
		flag.markFlagged();
	}

	private void updateProgress(Progress progress) {
		final ProgressHolder progressView = this.progressView;
		Long total = progress.getTotal();
		// With a known total, the max and the position are set as ints; an unknown total passes a
		// null max.
		if (total != null) {
			progressView.setMaxProgress((int) total.longValue());
			progressView.setProgress((int) progress.getPosition());
		} else {
			progressView.setMaxProgress(null);
		}
	}

	private void installUpdate() {
		// The dialog is dismissed before both the install path and the signature-mismatch path,
		// and getCachedFileOrThrow requires the file to be in the cache.
		dismiss();
		final Uri uri;
		final int flags;
		final String action;
		final DownloadCache cache = CoreManager.getInstance().getDownloadCache();
		final File file = cache.getCachedFileOrThrow(downloadUri);
		if (!verifySignature(file)) {
			// the update is not signed like the installed app
			Dialogs.showMessage(getActivity(), R.string.sf__update_signature_does_not_match);
		}else {
			// From Android 7.0 the installer gets a URI from the cache plus a read grant instead
			// of a file URI; older versions take the file URI with ACTION_VIEW.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// on android 7.0 or higher, the cache provides the Uri to install from
				uri = cache.getCachedUriOrThrow(downloadUri);
				action = Intent.ACTION_INSTALL_PACKAGE;
				flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
			}else {
				// on android 6.0 or lower, create direct file Uri
				uri = Uri.fromFile(file);
				action = Intent.ACTION_VIEW;
				flags = 0;
			}

			Intent installIntent = new Intent(action);
			installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
			// NEW_TASK opens the installer in its own task.
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			installIntent.addFlags(flags);
			startActivity(installIntent);
		}
	}

	private boolean verifySignature(File file) {
		CoreManager core = CoreManager.getInstance();
		Context ctx = core.getContext();
		final String packageName = ctx.getPackageName();
		final PackageManager pm = ctx.getPackageManager();
		boolean result;
		try {
			// Compares the installed package's signatures with the archive's as sets of signature
			// strings, so order does not matter: installed {A} against update {A} matches, while
			// {A,B} against {A} or {A} against {B} does not.
			final PackageInfo currentPackageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			final Object currentFingerprints = computeSignatureSet(currentPackageInfo.signatures);

			final String fileName = file.getPath();
			final PackageInfo updatePackageInfo = pm.getPackageArchiveInfo(fileName, PackageManager.GET_SIGNATURES);
			// getPackageArchiveInfo returns null for an archive it cannot read; throwing here
			// sends that case to the catch like any other failure.
			if (updatePackageInfo == null) {
				throw new Exception("cannot read update apk signature");
			}
			final Object updateFingerprints = computeSignatureSet(updatePackageInfo.signatures);
			result = currentFingerprints.equals(updateFingerprints);
		} catch (Exception e) {
			result = false;

			RuntimeException ex = new RuntimeException(e);
			CoreManager.getInstance().getEventLogger().reportException(ex);
		}
		return result;
	}

	/**
	 * Each Signature becomes its character string and the HashSet drops duplicates; the caller
	 * uses only the returned set's equals.
	 */
	private static Object computeSignatureSet(Signature[] signatures) {
		Set<Object> result = new HashSet<>();
		for (Signature signature : signatures) {
			String fingerprint = signature.toCharsString();
			result.add(fingerprint);
		}
		return result;
	}

	private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			CoreManager core = CoreManager.getInstance();
			// Cancels the cache download for this URI; the button press also closes the dialog.
			core.getDownloadCache().cancel(downloadUri);
		}
	};
}
