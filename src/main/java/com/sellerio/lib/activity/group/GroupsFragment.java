/*
 * Group list screen that adds a "create group" action bar item starting AddGroupActivity.
 */
package com.sellerio.lib.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.AddGroupActivity;
import com.sellerio.lib.util.MenuItemBuilder;

public class GroupsFragment extends GroupSelectionBase {
    public GroupsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the create item before the superclass contributes its own menu items.
        new MenuItemBuilder(menu)
                .withId(R.id.sf__menu_action_add_group)
                .withTitle(R.string.sf__groups_create)
                .withIcon(R.drawable.sf__ic_add_white_36dp)
                .showAsAction()
                .build()
                ;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sf__menu_action_add_group) {
            // Opens group creation as a separate activity rather than a fragment inside this
            // screen.
            Intent intent = new Intent(getActivity(), AddGroupActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
