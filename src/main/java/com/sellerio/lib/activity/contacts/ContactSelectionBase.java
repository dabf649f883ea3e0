/*
 * Base fragment for screens that list all stored contacts in a sectioned, fast-scrollable
 * RecyclerView, with an add-contact button, per-row open, info and delete actions, and delete
 * confirmation. Setup follows the lifecycle: onViewCreated wires views, onActivityCreated builds
 * the AvatarManager and ContactsAdapter, onStart starts avatar loading and subscribes to the event
 * bus, and onResume restarts the contacts loader, whose cursor is swapped into the adapter. onStop
 * undoes the start work in reverse order and closes any open dialog. Deletion is asynchronous:
 * confirming calls the contact manager, and the outcome arrives later as event-bus events handled
 * here.
 */
package com.sellerio.lib.activity.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.AddContactActivity;
import com.sellerio.lib.activity.ChatActivity;
import com.sellerio.lib.activity.ContactInfoActivity;
import com.sellerio.lib.androidex.RecyclerListFragment;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.model.EmptyRecordK;
import com.sellerio.lib.model.KeyHolder;
import com.sellerio.lib.model.TokenHolder;
import com.sellerio.lib.util.Dialogs;

public abstract class ContactSelectionBase extends RecyclerListFragment {
    private AvatarManager avatarLoader;
    private ContactsAdapter adapter;
    private TextView addLabel;
    private AppCompatButton addButton;

    private AlertDialog dialog;

    @Override
    protected View findListView(View rootView) {
        return rootView.findViewById(R.id.list_container);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sf__contacts_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addLabel = (TextView) view.findViewById(R.id.add_contact_label);
        addButton = (AppCompatButton) view.findViewById(R.id.add_contact_button);
        addButton.setOnClickListener(addClickListener);

        // Vertical, top-to-bottom layout; the fast scroller below must be given this same
        // RecyclerView to track its position.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, /*reverseLayout*/false);
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(layoutManager);

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.sf__fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);
    }

    protected Button getAddButton() {
        return addButton;
    }

    protected TextView getAddLabel() {
        return addLabel;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        avatarLoader = new AvatarManager();
        Activity context = getActivity();
        adapter = new ContactsAdapter(context, avatarLoader);
        adapter.setActionListener(adapterListener);
        setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // avatarLoader exists only after onActivityCreated, which the fragment lifecycle runs
        // before onStart.
        avatarLoader.start();

        // Registration lasts only while the fragment is started, so events that arrive after
        // onStop do not reach a stopped fragment.
        CoreManager.getInstance().getEventBus().register(this);

        reloadContacts();
    }

    @Override
    public void onStop() {
        CoreManager.getInstance().getEventBus().unregister(this);

        avatarLoader.stop();

        // Dismissing here keeps a confirmation dialog from outliving the screen; clearing the
        // field lets a later stop skip this step.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // restartLoader discards any previous loader with this id and queries again, so data is
        // reloaded on every resume.
        restartContactsLoader();
    }

    protected void restartContactsLoader() {
        getLoaderManager().restartLoader(R.id.sf__loader_contacts, null, loaderCallbacks);
    }

    protected void openChat(User user) {
        Activity context = getActivity();
        new ChatActivity.ChatIntentBuilder(context).withUser(user).start();
    }

    protected ContactsAdapter getAdapter() {
        return adapter;
    }

    @Subscribe
    public void onEvent(TokenHolder event) {
        Activity context = getActivity();
        ActivityNavigator.showError(context, R.string.sf__contact_action_delete_failed);
    }

    @Subscribe
    public void onEvent(KeyHolder event) {
        Activity context = getActivity();
        Toast.makeText(context, R.string.sf__contact_action_delete_succeed, Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void onEvent(EmptyRecordK event) {
        reloadContacts();
    }

    protected void reloadContacts() {
        CoreManager manager = CoreManager.getInstance();
        // Only reapplies the current session colorizer's button theme to addButton; contact rows
        // are refreshed by the loader, not here.
        manager.requireSession().getColorizer().applyButtonTheme(addButton);
    }

    private void confirmDelete(final User user) {
        Activity context = getActivity();
        // Kept in a field so onStop can dismiss it.
        dialog = Dialogs.showDecisionDialog(context, R.string.sf__contact_action_delete_confirm, new Dialogs.DecisionDialogListener() {
            @Override
            public void onAccepted() {
                // Delete is keyed by the contact's jid, while the info screen below is opened with
                // user.id.
                CoreManager.getInstance().getContactManager().deleteContact(user.jid);
            }
        });
    }

    private final LoaderManager.LoaderCallbacks loaderCallbacks = new LoaderManager.LoaderCallbacks() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            CoreManager coreManager = CoreManager.getInstance();
            return coreManager.getContactDao().createAllLoader();
        }

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            // The raw callbacks type hands back Object, so the result is cast to the Cursor that
            // the Loader<Cursor> from createAllLoader delivers.
            deliverCursor(loader, (Cursor) o);
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Detaches the reset loader's cursor from the adapter.
            adapter.swapCursor(null);
        }

        public void deliverCursor(Loader loader, Cursor cursor) {
            adapter.swapCursor(cursor);
        }
    };

    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Activity context = getActivity();
            Intent intent = new Intent(context, AddContactActivity.class);
            startActivity(intent);
        }
    };

    private final ContactsAdapter.ContactActionListener adapterListener = new ContactsAdapter.ContactActionListener() {
        @Override
        public void onOpen(User user) {
            // Every row open goes through openChat, which subclasses may override.
            openChat(user);
        }

        @Override
        public void onInfo(User user) {
            Activity context = getActivity();
            new ContactInfoActivity.ContactInfoIntentBuilder(context, user.id).start();
        }

        @Override
        public void onDelete(User user) {
            confirmDelete(user);
        }
    };
}
