/*
 * Base for contact pickers in group flows. It keeps the selected users in a list that survives
 * state saving. On each resume it switches the inherited contacts adapter into selection mode with
 * a limit of 24. It also shows "selected of limit" as the toolbar subtitle and forwards each
 * selection change to subclasses.
 */
package com.sellerio.lib.activity.group;

import android.os.Bundle;
import android.view.View;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.ToolbarActivity;
import com.sellerio.lib.activity.contacts.ContactSelectionBase;
import com.sellerio.lib.activity.contacts.ContactsAdapter;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.User;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.Converter;

import java.util.ArrayList;

public abstract class SelectContactsFragment extends ContactSelectionBase {
    private ToolbarActivity host;
    /**
     * The running selection; the adapter listener keeps it in step, and it is saved under
     * "selectedContacts".
     */
    private ArrayList<User> selected = new ArrayList<>();
    private final ContactsAdapter.SelectionListener selectionListener = new ContactsAdapter.SelectionListener() {
        @Override
        public void onSelectionChanged(User data, boolean selected) {
            if (selected) {
                SelectContactsFragment.this.selected.add(data);
            } else {
                // List.remove drops only the first element equal to the user.
                SelectContactsFragment.this.selected.remove(data);
            }
            SelectContactsFragment.this.onSelectionChanged(data, selected);
            updateTitle();
        }
    };

    public SelectContactsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Replaces the empty list with the one saved in onSaveInstanceState.
            selected = savedInstanceState.getParcelableArrayList("selectedContacts");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getAddButton().setVisibility(View.GONE);
        getAddLabel().setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        host = (ToolbarActivity) getActivity();
    }

    protected void updateTitle() {
        int selectedCount = selected.size();
        int chatMemberLimit = getAdapter().getMaxSelection();
        // Fills the subtitle template; e.g. 3 selected of 24 turns "{selected}" into 3 and
        // "{limit}" into 24.
        String title = getString(R.string.sf__add_group_choose_members_subtitle)
                .replace("{selected}", "" + selectedCount)
                .replace("{limit}", "" + chatMemberLimit);
        host.getActionBarCompat().setSubtitle(title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter tracks selection by id, so the saved users are reduced to ids on each
        // resume.
        ArrayList<Long> selectedIds = CollectionUtils.map(selected, new Converter<User, Long>() {
            @Override public Long convert(User u) { return u.id; }
        });

        ContactsAdapter adapter = getAdapter();
        adapter.setSelectable(true);
        adapter.setSelectedIds(selectedIds);
        // The default cap; AddParticipantsFragment lowers it again once the chat's members have
        // loaded.
        adapter.setMaxSelection(24);
        adapter.setSelectionListener(selectionListener);
        updateTitle();
    }

    /**
     * Called when the selection state of a contact changes. Subclasses may override it.
     *
     * @param user user which selection state changed
     * @param selected true if user is selected, false otherwise
     */
    protected void onSelectionChanged(User user, boolean selected) {}

    @Override
    protected void openChat(User user) {
        // do nothing
    }

    @Override
    protected void reloadContacts() {
        super.reloadContacts();
        // Requires an active session; the session's colorizer serves as the contacts filter.
        ThemeColorizer colorizer = CoreManager.getInstance().requireSession().getColorizer();
        getAdapter().setContactsFilter(colorizer);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("selectedContacts", selected);
    }

    /**
     * Returns the live list itself; CreateGroupFragment passes it straight into its arguments.
     */
    protected ArrayList<User> getSelected() {
        return selected;
    }
}
