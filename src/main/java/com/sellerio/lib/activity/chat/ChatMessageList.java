/*
 * Keeps a paged list of chat message items backed by database cursors and by messages sent while
 * the list is running. The ListLoader base calls loadData, which either makes the first load
 * (everything after threadId, or a first page) or requests an older page before the previous item;
 * ChatLoaderManager then delivers cursors that ChatItemFactory turns into items, either completing
 * a page load or appending updates. Every delivered cursor is kept and closed only in onDestroy.
 * While started, the list listens on the event bus for sent messages of this chat and appends
 * them. Selection mode is shared with the items through itemCallback and survives state saving
 * through SavedState.
 */
package com.sellerio.lib.activity.chat;

import android.app.LoaderManager;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.activity.chat.item.UnreadTracker;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.model.MessageRequestB;
import com.sellerio.lib.ui.ListLoader;
import com.sellerio.lib.util.ListenerSet;
import com.sellerio.lib.util.ParcelUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageList extends ListLoader<UnreadTracker> {

    private final ChatLoaderManager loader;
    private final ChatItemFactory rowMapper;
    private final long chatId;
    /**
     * Every cursor delivered by the loaders; they stay open until onDestroy.
     */
    private final List<Cursor> cursors = new ArrayList<>();
    private final ListenerSet<UnreadTracker.Callback> listeners = new ListenerSet<>();

    /**
     * When set, the first load fetches everything after this value used as a timestamp instead of
     * a fixed-size page.
     */
    private Long threadId;
    private boolean selectionMode = false;

    public ChatMessageList(long chatId, LoaderManager loaderManager, MessageBuffer outgoingBuffer) {
        this.chatId = chatId;
        this.rowMapper = new ChatItemFactory(itemCallback, outgoingBuffer);
        this.loader = new ChatLoaderManager(chatId, loaderCallback, loaderManager);
    }

    public void setThreadId(Long threadId) {
        this.threadId = threadId;
    }

    private final ChatLoaderManager.CursorCallback loaderCallback = new ChatLoaderManager.CursorCallback() {
        @Override
        public void onPageLoaded(Cursor cursor, boolean lastPage) {
            // Recorded before conversion so onDestroy closes it whatever happens to the items.
            cursors.add(cursor);
            List<UnreadTracker> items = toItems(cursor);
            finishLoad(items, lastPage);
        }

        @Override
        public void onPage(Cursor cursor) {
            cursors.add(cursor);
            List<UnreadTracker> items = toItems(cursor);
            add(items);
        }
    };

    public void setSelectionMode(boolean selectionMode) {
        // Returning early on no change skips resetting every item and notifying all listeners.
        if (this.selectionMode == selectionMode) {
            return;
        }

        this.selectionMode = selectionMode;

        // Reset each item's suppressed flag and notify the registered callbacks.
        int itemCount = getSize();
        for (int i = 0; i < itemCount; ++i) {
            UnreadTracker item = getItem(i);
            item.setSuppressed(false);
        }

        // Items registered through itemCallback get onSourceChanged so they can read the new
        // isActive value.
        listeners.dispatch(new ListenerSet.ListenerAction<UnreadTracker.Callback>() {
            @Override
            public void perform(UnreadTracker.Callback callback) {
                callback.onSourceChanged();
            }
        });
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    @Override
    protected void loadData() {
        // A load count of 0 means nothing has been loaded yet; later calls page backwards from the
        // previous item, with the page size taken from the position mapper for the current load
        // count.
        int loadCount = getLoadCount();
        if (loadCount == 0) {
            if (threadId != null) {
                loader.loadAfter(threadId);
            } else {
                int userPageSize = getPositionMapper().mapPosition(loadCount);
                loader.loadPage(userPageSize);
            }
        } else {
            UnreadTracker unread = getPreviousItem();
            // Falls back to 0 when there is no previous item, the same value the other loaders
            // pass for an unset bound.
            long lastDate = unread != null ? unread.getMessage().creationTime.getMillis() : 0;
            int openPageSize = getPositionMapper().mapPosition(loadCount);
            loader.loadBefore(lastDate, openPageSize);
        }
    }

    /**
     * Does nothing before the first load; afterwards asks for messages newer than the next item's
     * creation time.
     */
    public void loadUpdates() {
        if (getLoadCount() > 0) {
            UnreadTracker unread = getNextItem();
            long firstDate = unread != null ? unread.getMessage().creationTime.getMillis() : 0;
            loader.loadUpdatesAfter(firstDate);
        }
    }

    @Override
    protected void onStart() {
        CoreManager.getInstance().getEventBus().register(this);
    }

    @Override
    protected void onStop() {
        // Loaders are destroyed first so no result is delivered to a stopped list and the
        // ChatLoaderManager guards pass on the next start.
        loader.cancelLoaders();
        CoreManager.getInstance().getEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        for (Cursor cursor : cursors) {
            cursor.close();
        }
        cursors.clear();
    }

    private List<UnreadTracker> toItems(Cursor cursor) {
        int count = cursor.getCount();
        List<UnreadTracker> items = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            UnreadTracker item = rowMapper.createFromCursor(cursor, i);
            items.add(item);
        }
        return items;
    }

    @Subscribe
    public void onEvent(MessageRequestB e) {
        Message sentEntry = e.getMessage();
        if (sentEntry.chatId != chatId || sentEntry.invisible) {
            return;
        }
        int loadCount = getLoadCount();
        if (loadCount == 0 || loader.isUpdating()) {
            restart();
        } else {
            UnreadTracker lastItem = getNextItem();
            if (lastItem != null) {
                Message lastMessage = lastItem.getMessage();
                if (sentEntry.id <= lastMessage.id) {
                    return;
                }
            }
            Message clone = new Message(sentEntry);
            UnreadTracker vm = rowMapper.createFromEntry(clone);
            add(vm);
        }
    }


    @Override
    protected ItemCodec<UnreadTracker> createCodec() {
        return new ItemCodec<UnreadTracker>() {

            @Override
            public void restore(ListLoader.SavedState g) {
                ChatMessageList.SavedState s = (ChatMessageList.SavedState) g;
                selectionMode = s.selected;
            }

            @Override
            public ListLoader.SavedState save(SavedState.SavedStateBuilder b) {
                return new ChatMessageList.SavedState(b, selectionMode);
            }

            @Override
            public UnreadTracker.Snapshot encode(UnreadTracker item) {
                return item.getSnapshot();
            }

            @Override
            public UnreadTracker decode(Parcelable nodeParcel) {
                return rowMapper.createFromNode((UnreadTracker.Snapshot) nodeParcel);
            }

        };
    }

    // implementation

    private final UnreadTracker.Source itemCallback = new UnreadTracker.Source() {
        @Override
        public boolean isActive() {
            return selectionMode;
        }

        @Override
        public void register(UnreadTracker.Callback callback) {
            listeners.add(callback);
        }

        @Override
        public void unregister(UnreadTracker.Callback callback) {
            listeners.remove(callback);
        }
    };

    /**
     * Adds the selection flag after the base fields; the Parcel constructor reads it back in the
     * same position.
     */
    public static class SavedState extends ListLoader.SavedState {

        public boolean selected;

        public SavedState(SavedStateBuilder b, boolean selected) {
            super(b);
            this.selected = selected;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            ParcelUtils.writeBoolean(dest, selected);
        }

        private SavedState(Parcel p) {
            super(p);
            selected = ParcelUtils.readBoolean(p);
        }

        @Override
        protected ClassLoader getClassLoader() {
            // Unmarshals with the class loader of UnreadTracker, whose Snapshot type the saved
            // items use.
            return UnreadTracker.class.getClassLoader();
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
