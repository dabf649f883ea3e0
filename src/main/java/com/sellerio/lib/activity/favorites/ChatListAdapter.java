/*
 * Backs the favorites RecyclerView with a cursor of ChatDetails rows. Every holder it creates gets
 * the same ViewHolderHost, which reads the adapter's current query, hands out the avatar loader
 * and forwards row actions to all listeners added with addListener. Binding moves the cursor to
 * the position and passes its details to the holder; recycling unbinds the holder so it leaves the
 * event bus.
 */
package com.sellerio.lib.activity.favorites;

import static com.sellerio.sdk.utils.Preconditions.checkArgument;
import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellerio.lib.R;
import com.sellerio.lib.androidex.CursorRecyclerAdapter;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.data.model.ChatDetails;
import com.sellerio.lib.data.model.ChatDetailsCursor;
import com.sellerio.lib.util.ListenerSet;
import com.sellerio.lib.util.ListenerSet.ListenerAction;

public class ChatListAdapter extends CursorRecyclerAdapter {
    private final ListenerSet<ChatItemListener> listeners = new ListenerSet<>();
    private final ViewHolderHost host;
    private final LayoutInflater inflater;
    /**
     * Search text used for highlighting; null means no search. A change reaches a row only when
     * that row is next bound, since nothing here triggers a rebind.
     */
    private String query;

    public ChatListAdapter(Context context, AvatarManager avatarLoader) {
        this.inflater = LayoutInflater.from(context);
        this.host = new ViewHolderHost(avatarLoader);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Any other cursor type is rejected because bindItemViewHolder casts to ChatDetailsCursor;
        // null is allowed to clear the data.
        checkArgument(newCursor == null || newCursor instanceof ChatDetailsCursor);
        return super.swapCursor(newCursor);
    }

    public void addListener(ChatItemListener listener) {
        listeners.add(listener);
    }

    public ChatItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.sf__chat_message_list_item, parent, false);
        return new ChatItemViewHolder(view, host);
    }

    public void bindItemViewHolder(ChatItemViewHolder holder, int position) {
        // A null cursor from moveCursorTo, or a row without details, leaves the holder as it was.
        ChatDetailsCursor cursor = (ChatDetailsCursor) moveCursorTo(position);
        if (cursor != null) {
            ChatDetails item = cursor.getDetails();
            if (item != null) {
                holder.bind(item);
            }
        }
    }

    public void recycleItemViewHolder(ChatItemViewHolder holder) {
        // Unbinding after the base handling removes the holder from the event bus, so a recycled
        // row stops receiving profile updates.
        super.onViewRecycled(holder);
        holder.unbind();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ChatItemViewHolder instances.
        ChatItemViewHolder itemHolder = (ChatItemViewHolder) holder;
        bindItemViewHolder(itemHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ChatItemViewHolder itemHolder = (ChatItemViewHolder) holder;
        recycleItemViewHolder(itemHolder);
    }

    /**
     * One instance per adapter, shared by all its holders; as an inner class it reads query and
     * listeners live, so holders always see the latest values.
     */
    private class ViewHolderHost implements ChatItemViewHolder.ItemHost {
        private final AvatarManager avatarLoader;

        ViewHolderHost(AvatarManager avatarLoader) {
            this.avatarLoader = checkNotNull(avatarLoader);
        }

        @Override
        public String getQuery() {
            return query;
        }

        @Override
        public AvatarManager getAvatarLoader() {
            return avatarLoader;
        }

        @Override
        public void dispatch(ListenerAction<ChatItemListener> action) {
            listeners.dispatch(action);
        }
    }

    public interface ChatItemListener {

        /**
         * Notifies about regular click on the item.
         *
         * @param item clicked item
         */
        void onItemClick(ChatDetails item);

        /**
         * Shows contact info.
         *
         * @param item list item context
         */
        void onContactInfo(ChatDetails item);

        /**
         * Shows group settings.
         *
         * @param item list item context
         */
        void onGroupInfo(ChatDetails item);

        /**
         * Removes an item from list.
         *
         * @param item list item context
         */
        void onDelete(ChatDetails item);
    }
}
