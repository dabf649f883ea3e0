/*
 * Adds a toolbar action to the shared contact list screen that opens the add-contact activity; the
 * list and its other behaviour come from ContactSelectionBase.
 */
package com.sellerio.lib.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.AddContactActivity;
import com.sellerio.lib.util.MenuItemBuilder;

public class AddContactFragment2 extends ContactSelectionBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment's onCreateOptionsMenu is never called, so the add action
        // would not appear in the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new MenuItemBuilder(menu)
                .withId(R.id.sf__menu_action_add_contact)
                .withTitle(R.string.sf__add_contact_title)
                .withIcon(R.drawable.sf__ic_add_white_36dp)
                .showAsAction().build();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();
        if (itemId == R.id.sf__menu_action_add_contact) {
            Intent intent = new Intent(getActivity(), AddContactActivity.class);
            startActivity(intent);
            handled = true;
        } else {
            // Other items fall through to the parent so its own menu handling still runs.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
