/*
 * First step of group creation: picks contacts and, on "next", opens ChooseGroupNameFragment with
 * the selected users passed as the "members" argument.
 */
package com.sellerio.lib.activity.group;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.AddGroupActivity;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.util.MenuItemBuilder;

import java.util.ArrayList;

public class CreateGroupFragment extends SelectContactsFragment {
    private AddGroupActivity hostActivity;

    public CreateGroupFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hostActivity = (AddGroupActivity) getActivity();
    }

    /**
     * Hands over the selection list under the "members" key that ChooseGroupNameFragment requires,
     * and asks the host activity to show the name step.
     */
    private void openNameStep() {
        AddGroupActivity activity = (AddGroupActivity) getActivity();
        Bundle args = new Bundle();
        ArrayList<User> selectedUsers = getSelected();
        args.putParcelableArrayList("members", selectedUsers);
        ChooseGroupNameFragment fragment = new ChooseGroupNameFragment();
        fragment.setArguments(args);
        activity.showFragment(fragment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // "Next" is enabled only once at least one contact is selected.
        new MenuItemBuilder(menu)
                .withId(R.id.sf__menu_action_next)
                .withIcon(R.drawable.sf__ic_navigate_next_white_36dp)
                .withTitle(R.string.sf__next)
                .showAsAction()
                .build()
                .setEnabled(getSelected().size() > 0)
                ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sf__menu_action_next) {
            openNameStep();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSelectionChanged(User user, boolean selected) {
        super.onSelectionChanged(user, selected);
        // Re-runs onCreateOptionsMenu so the next item's enabled state follows the selection.
        hostActivity.invalidateOptionsMenu();
    }
}
