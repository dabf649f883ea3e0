/*
 * Hosts the layout's add-participants fragment for one chat. The required "chat_id" extra is
 * handed to the fragment. It also owns the ProgressHelper that getProgressHelper exposes, and
 * applies the theme colour to the toolbar.
 */
package com.sellerio.lib.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.group.AddParticipantsFragment;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.sdk.utils.Preconditions;

public class AddParticipantsActivity extends AuthenticatedActivity {

	private ProgressHelper eventRegistrar;

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState);

		setContentView(R.layout.sf__add_participants_activity);
		android.support.v7.app.ActionBar actionBar = getActionBarCompat();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// A missing extra defaults to 0, which the precondition rejects, so 0 never reaches the
		// fragment.
		long chatId = getIntent().getLongExtra("chat_id", 0);
		Preconditions.checkArgument(chatId != 0);
		// The fragment comes from the layout, so this lookup must follow setContentView.
		AddParticipantsFragment fragment = (AddParticipantsFragment) getFragmentManager().findFragmentById(R.id.add_participants_fragment);
		fragment.setChatId(chatId);
		eventRegistrar = new ProgressHelper(this);
	}

	@Override
	protected void setAccount(ThemeColorizer theme) {
		super.setAccount(theme);
		setToolbarColor(Integer.valueOf(theme.getPrimaryColor()));
	}

	public ProgressHelper getProgressHelper() {
		return eventRegistrar;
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
