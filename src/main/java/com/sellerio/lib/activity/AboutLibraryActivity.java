/*
 * Shows one library's licence text. It receives the index of the library's name in the shared
 * pairs array, uses that name as the title, and resolves the next entry as an asset. If the asset
 * cannot be resolved, the screen closes.
 */
package com.sellerio.lib.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.assets.AssetUtils;
import com.sellerio.sdk.utils.Preconditions;

public class AboutLibraryActivity extends ToolbarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sf__about_library_activity);

		Resources resources = getResources();
		String[] libraries = resources.getStringArray(R.array.sf__libraries);
		// A missing extra defaults to -1, which fails the precondition below instead of reading
		// the array.
		int libraryId = getIntent().getIntExtra("library_id", -1);

		Preconditions.checkArgument(libraryId >= 0 && libraryId < libraries.length);

		android.support.v7.app.ActionBar actionBar = getActionBarCompat();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(libraries[libraryId]);

		String libraryText = AssetUtils.resolveAsset(this, libraries[libraryId + 1]);
		// A null result closes the screen rather than showing an empty licence.
		if (libraryText == null) {
			finish();
		} else {
			((TextView) findViewById(R.id.license)).setText(libraryText);
		}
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

}
