/*
 * Hosts the add-contact fragment declared in the layout and applies the theme to the toolbar and
 * the fragment. An optional "jid" extra is passed to the fragment when content is shown. Once the
 * fragment reports an added user, the activity opens a chat with that user and finishes. Up
 * navigates to the parent screen.
 */
package com.sellerio.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.contacts.AddContactFragment;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.User;

public class AddContactActivity extends AuthenticatedActivity implements AddContactFragment.ContactAddedListener {

	private AddContactFragment contactsFragment;
	/**
	 * Created in setupContent and handed out through getProgressHelper; it is null before
	 * setupContent runs.
	 */
	private ProgressHelper eventRegistrar;

	@Override
	public void setupContent(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState);

		setContentView(R.layout.sf__add_contact_activity);

		getActionBarCompat().setDisplayHomeAsUpEnabled(true);

		// The fragment comes from the inflated layout, so this lookup must follow setContentView.
		contactsFragment = (AddContactFragment) getFragmentManager().findFragmentById(R.id.add_contact_fragment);
		eventRegistrar = new ProgressHelper(this);
	}

	@Override
	protected void setAccount(ThemeColorizer theme) {
		super.setAccount(theme);
		setToolbarColor(Integer.valueOf(theme.getPrimaryColor()));

		contactsFragment.applyTheme(theme);
	}

	public ProgressHelper getProgressHelper() {
		return eventRegistrar;
	}

	@Override
	protected void onContentShown() {
		super.onContentShown();

		// Runs on every onContentShown, so the "jid" extra is re-applied to the fragment each time
		// content is shown.
		Intent intent = getIntent();
		String jid = intent.getStringExtra("jid");
		if (jid != null) {
			contactsFragment.setJid(jid);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onContactAdded(User user) {
		new ChatActivity.ChatIntentBuilder(this)
				.withUser(user)
				.start();
		// Finishing here keeps Back from the new chat returning to this screen.
		finish();
	}
}
