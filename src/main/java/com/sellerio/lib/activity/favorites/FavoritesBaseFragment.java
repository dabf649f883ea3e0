/*
 * Base list fragment for favorite chats. onActivityCreated builds the avatar loader and adapter
 * that onStart then needs; onStart starts the avatar loader and runs the favorites load task,
 * whose ConnectionResultEvent reaches onEvent and, on success, starts the cursor loader if none
 * exists. Finished loads swap the cursor into the adapter and show the view. Row actions return
 * through adapterListener: a click calls openChat, the info items open contact or group screens,
 * and delete runs on the core executor. Subclasses adjust behaviour through createLoaderArgs,
 * createLoader, onDataLoaded, openChat and consumeBack.
 */
package com.sellerio.lib.activity.favorites;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.ChatActivity;
import com.sellerio.lib.activity.ContactInfoActivity;
import com.sellerio.lib.activity.GroupSettingsActivity;
import com.sellerio.lib.androidex.ProgressHelper;
import com.sellerio.lib.androidex.RecyclerListFragment;
import com.sellerio.lib.androidex.TaskResult;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatDetails;
import com.sellerio.lib.data.model.ChatDetailsCursor;
import com.sellerio.lib.data.model.FavoriteChat;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.User;

public abstract class FavoritesBaseFragment extends RecyclerListFragment {
    private EmptyStateView emptyStateView;
    private ChatListAdapter adapter;
    /**
     * Runs the favorites load task; begin and end are called from onStart and onStop.
     */
    private ProgressHelper eventRegistry;
    private AvatarManager avatarLoader;

    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return createLoader(args);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The cast relies on the loader delivering a ChatDetailsCursor, which swapCursor also
            // checks.
            handleFinished(loader, ((ChatDetailsCursor) data));
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's cursor when the loader resets so it is no longer read.
            adapter.swapCursor(null);
        }

        void handleFinished(final Loader<Cursor> loader, final ChatDetailsCursor data) {
            onDataLoaded(data);
        }
    };

    private final ChatListAdapter.ChatItemListener adapterListener = new ChatListAdapter.ChatItemListener() {
        @Override
        public void onItemClick(final ChatDetails details) {
            openChat(details);
        }

        @Override
        public void onContactInfo(final ChatDetails details) {
            // Contact info is offered only for rows with a user, so a null here fails fast in
            // checkNotNull.
            final User user = checkNotNull(details.getUser());
            final Activity activity = getActivity();
            new ContactInfoActivity.ContactInfoIntentBuilder(activity, user.id).start();
        }

        @Override
        public void onGroupInfo(ChatDetails details) {
            final Group group = checkNotNull(details.getGroup());
            final Chat chat = details.getChat();
            final Activity activity = getActivity();
            new GroupSettingsActivity.GroupSettingsIntentBuilder(activity, group)
                    .setChat(chat)
                    .start();
        }

        @Override
        public void onDelete(final ChatDetails details) {
            // Runs on the core executor: the FavoriteChat entity is deleted when the row has one,
            // and the chat is removed from favorites through the message dispatcher in either
            // case.
            final CoreManager core = CoreManager.getInstance();
            core.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    FavoriteChat favorite = details.getFavoriteChat();
                    if (favorite != null) {
                        core.getChatLoader().deleteEntity(favorite);
                    }

                    Chat chat = details.getChat();
                    core.getMessageDispatcher().removeFromFavorites(chat.id);
                }
            });
        }
    };

    protected ChatListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = getActivity();
        eventRegistry = new ProgressHelper(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates against the container for layout params without attaching; the fragment
        // manager adds the returned root.
        return inflater.inflate(R.layout.sf__favorites_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getActivity();
        int orientation = LinearLayout.VERTICAL;
        boolean reverseLayout = false;
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, orientation, reverseLayout);
        // Recycling children on detach sends holders through onViewRecycled, which unbinds them
        // from the event bus.
        layoutManager.setRecycleChildrenOnDetach(true);
        getRecyclerView().setLayoutManager(layoutManager);

        ViewGroup emptyView = (ViewGroup) requireEmptyView();
        this.emptyStateView = new EmptyStateView(emptyView);
    }

    public EmptyStateView getEmptyStateView() {
        // Valid only after onViewCreated; earlier calls fail in checkNotNull.
        return checkNotNull(emptyStateView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        avatarLoader = new AvatarManager();

        Activity activity = getActivity();
        adapter = new ChatListAdapter(activity, avatarLoader);
        adapter.addListener(adapterListener);
        setAdapter(adapter);
    }

    protected Bundle createLoaderArgs() {
        return null;
    }

    protected final void reloadLoader() {
        // Skipped while eventRegistry reports a ConnectionResultEvent task; otherwise
        // restartLoader replaces any running loader with one built from the current
        // createLoaderArgs.
        if (!eventRegistry.hasTask(ConnectionResultEvent.class)) {
            Bundle args = createLoaderArgs();
            getLoaderManager().restartLoader(R.id.sf__loader_favorites, args, loaderCallbacks);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so favorites are loaded again each time the fragment starts.
        avatarLoader.start();
        eventRegistry.begin(this);

        CoreManager core = CoreManager.getInstance();
        eventRegistry.execute(core.getMessageDispatcher().loadFavorites(), new ConnectionResultEvent());
    }

    @Override
    public void onStop() {
        // Teardown runs before super.onStop, the reverse of onStart's order.
        avatarLoader.stop();
        eventRegistry.end(this);

        super.onStop();
    }

    @Subscribe
    public void onEvent(final ConnectionResultEvent event) {
        // When the event reports success, a loader is created only if none exists yet; an existing
        // loader keeps running.
        if (event.isSucceeded()) {
            LoaderManager lm = getLoaderManager();
            Loader loader = lm.getLoader(R.id.sf__loader_favorites);
            if (loader == null) {
                reloadLoader();
            }
        } else if (event.hasError()) {
            // A failed load is wrapped in a RuntimeException and reported to the event logger; the
            // list is left unchanged.
            Exception e = event.getError();
            RuntimeException error = new RuntimeException(e);
            CoreManager.getInstance().getEventLogger().reportException(error);
        }
    }

    protected ChatActivity.ChatIntentBuilder buildChatActivity(ChatDetails details) {
        final Chat chat = details.getChat();
        final User user = details.getUser();
        final Group group = details.getGroup();
        final FavoriteChat favorite = details.getFavoriteChat();
        // Three cases: no favorite gives null; a favorite without firstNewMsgId gives 0; otherwise
        // its id, e.g. 42 stays 42.
        Long firstNewMessageId = favorite != null ? favorite.firstNewMsgId != null ?
                favorite.firstNewMsgId
                : 0L : null;

        final Activity activity = getActivity();
        return new ChatActivity.ChatIntentBuilder(activity)
                .withTarget(chat, user, group)
                .withFirstNewMessageId(firstNewMessageId);
    }

    protected void openChat(ChatDetails details) {
        buildChatActivity(details).start();
    }

    /**
     * The default loader lists all favorites from the chat loader and ignores args.
     */
    protected Loader<Cursor> createLoader(Bundle args) {
        final CoreManager core = CoreManager.getInstance();
        return core.getChatLoader().createLoader();
    }

    protected void onDataLoaded(ChatDetailsCursor data) {
        adapter.swapCursor(data);
        // The view may already be gone when a load finishes, hence the null check.
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns whether the fragment handled a back press; the base never does.
     */
    public boolean consumeBack() {
        return false;
    }

    private static class ConnectionResultEvent extends TaskResult<Void> {
    }
}
