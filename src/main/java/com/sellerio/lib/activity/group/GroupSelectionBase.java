/*
 * List fragment that shows groups from the core group loader through a GroupMembersAdapter.
 * Tapping a group opens its chat, and the row's context-menu item opens its settings. The adapter
 * is created in onActivityCreated, before onResume first restarts the loader and starts the avatar
 * manager. Chat sync starts on each onStart.
 */
package com.sellerio.lib.activity.group;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.ChatActivity;
import com.sellerio.lib.activity.GroupSettingsActivity;
import com.sellerio.lib.androidex.RecyclerListFragment;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Group;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished takes an Object and casts it to a
 * Cursor.
 */
public class GroupSelectionBase extends RecyclerListFragment implements LoaderManager.LoaderCallbacks {
    private AvatarManager avatarLoader;
    private GroupMembersAdapter adapter;
    private final GroupMembersAdapter.MemberActionListener itemListener = new GroupMembersAdapter.MemberActionListener() {
        @Override
        public void onMemberOpen(Group user) {
            openGroup(user);
        }

        @Override
        public void onMemberMenu(Group group) {
            new GroupSettingsActivity.GroupSettingsIntentBuilder(getActivity(), group).start();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sf__groups_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        getRecyclerView().setLayoutManager(layoutManager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new avatar manager for each activity creation, started in onResume and stopped in
        // onPause.
        this.avatarLoader = new AvatarManager();

        Activity activity = getActivity();
        this.adapter = new GroupMembersAdapter(activity, avatarLoader);
        this.adapter.setListener(itemListener);
        setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A restart rather than an init, so the group list is queried again on every resume.
        getLoaderManager().restartLoader(0, null, this);
        avatarLoader.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts chat sync each time the fragment becomes visible; this class never stops it.
        CoreManager.getInstance().getChatManager().startSync();
    }

    @Override
    public void onPause() {
        super.onPause();
        avatarLoader.stop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return CoreManager.getInstance().getGroupLoader().createLoader();
    }

    public void setCursor(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        setCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the cursor from the adapter when the loader resets, so the adapter no longer
        // reads it.
        adapter.swapCursor(null);
    }

    protected void openGroup(Group group) {
        ChatActivity.ChatIntentBuilder intentBuilder = new ChatActivity.ChatIntentBuilder(getActivity());
        intentBuilder.withGroup(group).start();
    }
}
