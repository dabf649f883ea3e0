/*
 * Shows the app version and two links: one to the bundled privacy policy PDF and one to the
 * libraries list. A tap on the policy link copies the PDF asset into the cache through a task. A
 * ProgressHelper runs that task and shows a non-cancellable loading message. The task's result
 * comes back as a PdfEvent, and the subscribed onEvent handler opens the file in an external
 * viewer through a chooser. The helper is created in setupContent and is bracketed by begin in
 * onContentShown and end in onContentHidden. Theme colours tint the toolbar and both links.
 */
package com.sellerio.lib.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.util.StreamUtils;
import com.sellerio.lib.util.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class AboutActivity extends AuthenticatedActivity {

	private TextView policyLink;
	private TextView acknowledgmentsLink;
	/**
	 * Runs the PDF task with progress and hands the result to this activity as a PdfEvent; it
	 * stays null until setupContent runs.
	 */
	private ProgressHelper eventRegistrar;
	private final View.OnClickListener acknowledgmentsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AboutActivity.this, AboutLibrariesActivity.class);
			startActivity(intent);
		}
	};
	private final View.OnClickListener policyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passing new PdfEvent() is what makes the finished task reach onEvent, whose
			// parameter is that type; the message cannot be cancelled, so the user waits until the
			// copy ends.
			bolts.Task<File> task = loadPdf("privacy_policy.pdf");
			eventRegistrar.prepare(task, new PdfEvent()).setCancelable(false).setMessage(R.string.sf__Loading).execute();
		}
	};

	@Override
	public void setupContent(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState);

		setContentView(R.layout.sf__about_activity);

		getActionBarCompat().setDisplayHomeAsUpEnabled(true);

		String version = getString(R.string.sf__about_version);
		// The {version} placeholder in the string resource is filled with this fixed text, so the
		// shown version changes only here.
		version = version.replace("{version}", "4.0.14");
		((TextView) findViewById(R.id.app_version)).setText(version);
		policyLink = (TextView) findViewById(R.id.link_policy);
		policyLink.setOnClickListener(policyClickListener);
		acknowledgmentsLink = (TextView) findViewById(R.id.link_acknowledgments);
		acknowledgmentsLink.setOnClickListener(acknowledgmentsClickListener);
		// Created here and used by onContentShown and onContentHidden, so those must run
		// after setupContent.
		eventRegistrar = new ProgressHelper(this);
	}

	@Override
	protected void onContentShown() {
		super.onContentShown();

		// begin() here is paired with end() in onContentHidden, which calls it before the
		// superclass.
		eventRegistrar.begin(this);
	}

	@Override
	protected void onContentHidden() {
		eventRegistrar.end(this);

		super.onContentHidden();
	}

	@Override
	protected void setAccount(ThemeColorizer theme) {
		super.setAccount(theme);
		int primaryColor = theme.getPrimaryColor();
		setToolbarColor(primaryColor);

		policyLink.setTextColor(primaryColor);
		acknowledgmentsLink.setTextColor(primaryColor);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A distinct subtype gives this task's result a type that onEvent alone subscribes to.
	 */
	private static class PdfEvent extends TaskResult<File> {
	}

	@Subscribe
	public void onEvent(PdfEvent event) {
		if (event.isSucceeded()) {
			File file = event.requireResult();
			Uri contentUri = CoreManager.getInstance().getFileUriProvider().getUriForFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The read grant lets the chosen viewer open the content URI without having its own
			// access to the app's cache.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(contentUri, "application/pdf");
			Intent chooser = Intent.createChooser(intent, null);
			try {
				startActivity(chooser);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (event.hasError()) {
			event.printError();
			ActivityNavigator.showError(this);
		}
	}

	/**
	 * Wraps copyAssetToFile in a task on the core executor; any exception thrown by the copy
	 * becomes the task's error.
	 */
	private bolts.Task<File> loadPdf(final String assetUri) {
		final CoreManager coreManager = CoreManager.getInstance();
		return Tasks.runCallableOnMain(coreManager.getExecutor(), new Callable<File>() {
			@Override
			public File call() throws Exception {

				return copyAssetToFile(assetUri);
			}
		});
	}

	/**
	 * The cache file for the parsed name is reused whenever it already exists. As a result,
	 * "privacy_policy.pdf" is copied from assets only on the first tap, and later taps return the
	 * same file.
	 */
	private File copyAssetToFile(String assetUri) throws Exception {
		Uri uri = Uri.parse(assetUri);
		CoreManager coreManager = CoreManager.getInstance();
		File file = coreManager.getCache().fileFor(uri);
		if (!file.exists()) {
			InputStream is = coreManager.getContext().getAssets().open(assetUri);
			FileOutputStream fos = new FileOutputStream(file);
			StreamUtils.copy(is, fos);
		}
		return file;
	}
}
