/*
 * Runs the group-creation flow as a stack of fragments in one container, starting with
 * CreateGroupFragment. Every fragment goes through showFragment, which adds it to the back stack.
 * Back and Up both call navigateBack, which pops the stack until only the first fragment remains
 * and then finishes the activity. onGroupCreated shows a toast, opens the new group's chat and
 * finishes.
 */
package com.sellerio.lib.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.group.CreateGroupFragment;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Group;

public class AddGroupActivity extends AuthenticatedActivity {

	private ProgressHelper eventRegistrar;

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState);

		setContentView(R.layout.sf__add_group_activity);

		android.support.v7.app.ActionBar actionBar = getActionBarCompat();
		actionBar.setDisplayHomeAsUpEnabled(true);

		eventRegistrar = new ProgressHelper(this);
		FragmentManager fm = getFragmentManager();
		// The first fragment is added only when the back stack is empty, so a recreated activity
		// with a restored stack does not get a second copy.
		if (fm.getBackStackEntryCount() == 0) {
			showFragment(new CreateGroupFragment());
		}
	}

	@Override
	protected void setAccount(ThemeColorizer theme) {
		super.setAccount(theme);
		setToolbarColor(Integer.valueOf(theme.getPrimaryColor()));
	}

	public ProgressHelper getProgressHelper() {
		return eventRegistrar;
	}

	public void showFragment(Fragment fragment) {
		// Each fragment is pushed onto the back stack, so the first one counts as entry 1.
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
	}

	public void onGroupCreated(Group group) {
		ActivityNavigator.showToast(this, R.string.sf__add_group_group_created_toast);
		new ChatActivity.ChatIntentBuilder(this).withGroup(group).start();
		finish();
	}

	@Override
	protected void handleBackPressed() {
		navigateBack();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			navigateBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void navigateBack() {
		FragmentManager fm = getFragmentManager();
		// With two entries, the pop returns to the first fragment. With one entry, the activity
		// finishes instead of popping to an empty container.
		if (fm.getBackStackEntryCount() > 1) {
			fm.popBackStack();
		} else {
			finish();
		}
	}
}
