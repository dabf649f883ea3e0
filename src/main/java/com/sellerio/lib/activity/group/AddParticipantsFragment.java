/*
 * Adds contacts to an existing chat. The chat id must be set before loaders start.
 * restartContactsLoader first loads the chat's current members, and when they arrive it disables
 * them in the contact list and lowers the selection limit. Only then does it start the inherited
 * contact loader. The done action sends the selected users' jids through the chat manager, and the
 * outcome arrives as a SucceededEvent in onEvent.
 */
package com.sellerio.lib.activity.group;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.AddParticipantsActivity;
import com.sellerio.lib.activity.contacts.ContactsAdapter;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.User;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.Converter;
import com.sellerio.lib.util.MenuItemBuilder;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class AddParticipantsFragment extends SelectContactsFragment {
    /**
     * Taken from the host activity. begin in onStart and end in onStop bound this fragment's
     * registration with it to the started state.
     */
    private ProgressHelper busRegistry;
    /**
     * 0 means unset. onCreateLoader fails its state check if setChatId was not called with a
     * nonzero id first.
     */
    private long chatId = 0;

    public AddParticipantsFragment() {}

    /**
     * Sets a chat to which participants will be added. Must be called before initializing loaders.
     *
     * @param chatId chat id
     */
    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an AddParticipantsActivity, or this cast throws.
        AddParticipantsActivity activity = (AddParticipantsActivity) getActivity();
        busRegistry = activity.getProgressHelper();
    }

    @Override
    public void onStart() {
        super.onStart();
        busRegistry.begin(this);
    }

    @Override
    public void onStop() {
        busRegistry.end(this);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Enabled only with at least one selection; onSelectionChanged invalidates the menu so
        // this is re-run after each change.
        new MenuItemBuilder(menu)
                .withId(R.id.sf__menu_action_done)
                .withIcon(R.drawable.sf__ic_done)
                .withTitle(R.string.sf__done)
                .showAsAction()
                .build()
                .setEnabled(!getSelected().isEmpty())
                ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sf__menu_action_done) {
            ArrayList<String> selectedJids = CollectionUtils.map(getSelected(), new Converter<User, String>() {
                @Override
                public String convert(User user) {
                    return user.jid;
                }
            });
            // The task runs through the helper with a non-cancelable progress message, and its
            // result is posted as a SucceededEvent.
            bolts.Task task = CoreManager.getInstance().getChatManager().addChatMembers(chatId, selectedJids);
            busRegistry
                .prepare(task, new SucceededEvent())
                .setMessage(R.string.sf__Loading)
                .setCancelable(false)
                .execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Subscribe
    public void onEvent(SucceededEvent event) {
        // On success the screen shows a toast and closes. A result with neither success nor error
        // is ignored.
        if (event.isSucceeded()) {
            ActivityNavigator.showMessage(getActivity(), R.string.sf__add_participants_succeed_toast);
            getActivity().finish();
        } else if (event.hasError()) {
            event.printError();
            ActivityNavigator.showError(getActivity());
        }
    }

    @Override
    protected void onSelectionChanged(User user, boolean selected) {
        super.onSelectionChanged(user, selected);
        getActivity().invalidateOptionsMenu();
    }


    @Override
    protected void restartContactsLoader() {
        // Loads chat members first. The contacts loader is restarted only from onCursorLoaded, so
        // disabled ids and the limit are set before contacts show.
        getLoaderManager().restartLoader(R.id.sf__loader_chat_members, null, loaderCallbacks);
    }

    private final LoaderManager.LoaderCallbacks loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            onCursorLoaded(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Preconditions.checkState(chatId != 0);
            return CoreManager.getInstance().getChatMemberDao().createLoader(chatId, false);
        }

        public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
            List<User> existingMembers = CoreManager.getInstance().getUserDao().mapCursor(data);
            List<Long> existingMemberIds = CollectionUtils.map(existingMembers, new Converter<User, Long>() {
                @Override
                public Long convert(User user) {
                    return user.id;
                }
            });
            ContactsAdapter contactsAdapter = getAdapter();
            contactsAdapter.setDisabledIds(existingMemberIds);
            // Remaining room out of 24; e.g. a chat with 5 members allows 19 more selections.
            contactsAdapter.setMaxSelection(24 - existingMemberIds.size());
            updateTitle();

            // Rows already on screen are refreshed so the new disabled state shows; with no cursor
            // yet there is nothing to redraw.
            if (contactsAdapter.getCursor() != null) {
                contactsAdapter.notifyDataSetChanged();
            }
            // Calls the inherited loader, not this override, which would restart the member load
            // again.
            AddParticipantsFragment.super.restartContactsLoader();
        }
    };

    private static class SucceededEvent extends TaskResult<Void> {}
}
