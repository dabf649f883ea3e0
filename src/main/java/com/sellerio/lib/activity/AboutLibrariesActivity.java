/*
 * Lists the bundled libraries as tappable rows, built from a string array of name-and-target
 * pairs. A row's tag holds the index of its name. A tap reads the entry right after that name. If
 * the entry is an asset, the tap opens the detail screen with that index. Otherwise the entry is
 * opened as a URL. The kept rows are tinted with the theme colour.
 */
package com.sellerio.lib.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.assets.AssetUtils;
import com.sellerio.lib.core.ThemeColorizer;

import java.util.ArrayList;
import java.util.List;

public class AboutLibrariesActivity extends AuthenticatedActivity {

	private List<TextView> itemViews = new ArrayList<>();
	/**
	 * Flat pairs: even indices hold names, and the odd index after each holds its asset URI or
	 * link.
	 */
	private String[] libraryNames;
	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the name's even index, so +1 reaches its target; for example, a tag of 4
			// reads libraryNames[5].
			Integer libraryId = (Integer) v.getTag(R.id.sf__tag_library_id);
			if (libraryId != null) {
				// Entries come in pairs: the name, then its asset or link.
				String assetUri = libraryNames[libraryId + 1];
				if (AssetUtils.isAssetUri(assetUri)) {
					Intent intent = new Intent(AboutLibrariesActivity.this, AboutLibraryActivity.class);
					// The detail screen looks up the same array, so it gets the name's index, not
					// the target's.
					intent.putExtra("library_id", libraryId);
					startActivity(intent);
				} else {
					AssetUtils.openUrl(AboutLibrariesActivity.this, assetUri);
				}
			}
		}
	};

	@Override
	public void setupContent(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState);

		setContentView(R.layout.sf__about_libraries_activity);

		getActionBarCompat().setDisplayHomeAsUpEnabled(true);

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		ViewGroup linksContainer = (ViewGroup) findViewById(R.id.link_container);
		Resources resources = getResources();
		libraryNames = resources.getStringArray(R.array.sf__libraries);
		TextView item;
		// Stepping by 2 makes one row per pair, using only the name slots.
		for (int i = 0; i < libraryNames.length; i += 2) {
			String name = libraryNames[i];
			item = (TextView) layoutInflater.inflate(R.layout.sf__about_library_item, linksContainer, false);
			itemViews.add(item);
			item.setText(name);
			item.setTag(R.id.sf__tag_library_id, i);
			item.setOnClickListener(itemClickListener);
			linksContainer.addView(item);
		}
	}

	@Override
	protected void setAccount(ThemeColorizer theme) {
		super.setAccount(theme);
		int primaryColor = theme.getPrimaryColor();
		setToolbarColor(primaryColor);
		// Rows are kept in itemViews so that each one can be recoloured when the theme arrives.
		for (TextView item : itemViews) {
			item.setTextColor(primaryColor);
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
