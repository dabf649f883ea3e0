/*
 * Renders one favorite-chat row and turns taps and long presses into listener calls. bind fills
 * the title, last message, time, unread badge and avatar from a ChatDetails and registers the
 * holder on the core event bus; unbind clears the item and unregisters, so a holder listens only
 * between the two. Clicks and context-menu picks are wrapped as ListenerAction objects and handed
 * to the ItemHost, which also supplies the search query and avatar loader. ProfileView events for
 * the bound contact update its name and avatar.
 */
package com.sellerio.lib.activity.favorites;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.avatar.AvatarSize;
import com.sellerio.lib.avatar.AvatarView;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.data.model.ChatDetails;
import com.sellerio.lib.data.model.FavoriteChat;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.message2.MessageUtils;
import com.sellerio.lib.model.ProfileView;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.lib.util.ArrayUtils;
import com.sellerio.lib.util.DateFormats;
import com.sellerio.lib.util.ListenerSet.ListenerAction;

class ChatItemViewHolder extends RecyclerView.ViewHolder {
    private final MessageTextView messageLabel;
    private final TextView unreadLabel;
    private final TextView titleLabel;
    private final TextView dateLabel;
    private final AvatarView avatarView;
    private final ItemHost host;
    /**
     * The row currently shown, null before the first bind and after unbind. The listeners below
     * read it when the event fires, so a recycled holder acts on whichever row it shows at that
     * moment.
     */
    private ChatDetails item;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click on an unbound holder is dropped.
            if (item != null) {
                host.dispatch(new ListenerAction<ChatListAdapter.ChatItemListener>() {
                    @Override
                    public void perform(ChatListAdapter.ChatItemListener listener) {
                        listener.onItemClick(item);
                    }
                });
            }
        }
    };

    private final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (item != null) {
                final User user = item.getUser();
                final Group group = item.getGroup();
                // A contact wins over a group when both are set, choosing the header name and info
                // action. Delete is added for every bound row, even one with neither a user nor a
                // group.
                if (user != null) {
                    menu.setHeaderTitle(user.name);
                    menu.add(R.string.sf__contact_action_info)
                            .setOnMenuItemClickListener(infoListener);
                } else if (group != null) {
                    menu.setHeaderTitle(group.name);
                    menu.add(R.string.sf__group_info_title)
                            .setOnMenuItemClickListener(groupInfoListener);
                }
                menu.add(R.string.sf__favorite_chat_action_delete).setOnMenuItemClickListener(deleteListener);
            }
        }
    };

    private final MenuItem.OnMenuItemClickListener infoListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            host.dispatch(new ListenerAction<ChatListAdapter.ChatItemListener>() {
                @Override
                public void perform(ChatListAdapter.ChatItemListener listener) {
                    // The parameter named item is the MenuItem and shadows the field, hence the
                    // qualified ChatItemViewHolder.this.item to reach the bound row.
                    listener.onContactInfo(ChatItemViewHolder.this.item);
                }
            });
            return true;
        }
    };

    private final MenuItem.OnMenuItemClickListener groupInfoListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            host.dispatch(new ListenerAction<ChatListAdapter.ChatItemListener>() {
                @Override
                public void perform(ChatListAdapter.ChatItemListener listener) {
                    listener.onGroupInfo(ChatItemViewHolder.this.item);
                }
            });
            return true;
        }
    };

    private final MenuItem.OnMenuItemClickListener deleteListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem actionItem) {
            host.dispatch(new ListenerAction<ChatListAdapter.ChatItemListener>() {
                @Override
                public void perform(ChatListAdapter.ChatItemListener listener) {
                    listener.onDelete(ChatItemViewHolder.this.item);
                }
            });
            return true;
        }
    };

    public ChatItemViewHolder(View itemView, ItemHost host) {
        super(itemView);

        // The host is required; the adapter passes the same one to each holder it creates.
        this.host = checkNotNull(host);

        // Listeners are attached once here and survive rebinding, because they read the current
        // item instead of a copy taken at bind time.
        itemView.setOnClickListener(clickListener);
        itemView.setOnCreateContextMenuListener(contextMenuListener);

        this.titleLabel = (TextView) itemView.findViewById(R.id.title_label);
        this.messageLabel = (MessageTextView) itemView.findViewById(R.id.message_label);
        this.unreadLabel = (TextView) itemView.findViewById(R.id.unread_count_label);
        this.dateLabel = (TextView) itemView.findViewById(R.id.message_date_label);
        this.avatarView = (AvatarView) itemView.findViewById(R.id.avatar_view);

        Context itemContext = itemView.getContext();
        // Tints the unread badge's background with the secondary color; MULTIPLY multiplies each
        // channel, so white areas of the background take the tint exactly.
        int tint = AndroidCompat.getColorCompat(itemContext, R.color.sf__secondary);
        Drawable bckg = unreadLabel.getBackground();
        bckg.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
    }

    public void bind(ChatDetails item) {
        this.item = checkNotNull(item);

        final FavoriteChat favorite = item.getFavoriteChat();
        // No FavoriteChat means zero unread. Example: newMsgCount 3 gives a bold title and a
        // visible badge reading 3; 0 gives a normal title and the badge GONE.
        final int unreadCount = favorite != null ? favorite.newMsgCount : 0;
        final int titleFontStyle = unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL;
        titleLabel.setTypeface(null, titleFontStyle);

        final Message msg = item.getLastMessage();
        if (msg != null) {
            final String query;
            final boolean hideMessage;
            {
                final Chat chat = item.getChat();
                query = host.getQuery();
                // Messages are hidden only when the chat asks for it and no search is active;
                // while a query is set, the matching text shows even for such chats.
                hideMessage = chat.isHideMessagesEnabled() && TextUtils.isEmpty(query);
            }
            if (hideMessage) {
                messageLabel.setText(null);
                // INVISIBLE rather than GONE keeps the label's space in the layout.
                messageLabel.setVisibility(View.INVISIBLE);
            } else {
                messageLabel.setVisibility(View.VISIBLE);
                // The query, possibly null, goes with the display text so the label can highlight
                // matches or show the text plain.
                final String msgText = MessageUtils.getDisplayText(msg.getContent());
                messageLabel.setHighlightedText(msgText, query);
            }

            final String time = DateFormats.formatTimeOfDay(msg.creationTime);
            dateLabel.setText(time);
        } else {
            // A chat with no last message clears both labels so the holder keeps nothing from the
            // row it showed before.
            messageLabel.setText("");
            dateLabel.setText("");
        }

        if (unreadCount > 0) {
            final String countString = Integer.toString(unreadCount);
            unreadLabel.setText(countString);
            unreadLabel.setVisibility(View.VISIBLE);
        } else {
            unreadLabel.setVisibility(View.GONE);
        }

        User user = item.getUser();
        Group group = item.getGroup();
        if (user != null) {
            bindContact(user);
        } else if (group != null) {
            bindGroup(group);
        }

        CoreManager core = CoreManager.getInstance();
        EventBus eventBus = core.getEventBus();
        // Registration starts here and ends in unbind, which the adapter calls when the holder is
        // recycled.
        eventBus.register(this);
    }

    private void bindContact(User user) {
        titleLabel.setText(user.name);
        // The presence dot is for contacts only; alpha is reset to full because the holder may
        // last have shown an inactive group at half opacity.
        avatarView.setPresenceVisible(true);

        itemView.setAlpha(1f);

        AvatarManager avatarLoader = host.getAvatarLoader();
        avatarLoader.bind(avatarView, user, AvatarSize.BASE);
    }

    private void bindGroup(Group group) {
        titleLabel.setText(group.name);
        avatarView.setPresenceVisible(false);

        // Inactive groups are drawn at half opacity.
        itemView.setAlpha(group.active ? 1f : 0.5f);

        AvatarManager avatarLoader = host.getAvatarLoader();
        avatarLoader.bindContact(avatarView, group, AvatarSize.BASE);
    }

    public void unbind() {
        // Unregistering only when an item is set makes repeated unbind calls harmless.
        if (item != null) {
            item = null;
            CoreManager core = CoreManager.getInstance();
            EventBus eventBus = core.getEventBus();
            eventBus.unregister(this);
        }
    }

    @Subscribe
    public void onEvent(ProfileView event) {
        final String profileName = event.getName();
        User user = item.getUser();
        // Only an event whose name equals the bound contact's jid applies. A verified profile
        // replaces the user's name with its status, or an empty string when the status is null; an
        // online one replaces the avatar. The User is changed in place, then title and avatar are
        // redrawn.
        if (user != null && user.jid.equals(profileName)) {
            if (event.isVerified()) {
                String status = ArrayUtils.firstNonNull(event.getStatus(), "");
                user.name = status;
            }
            if (event.isOnline()) {
                user.setAvatar(event.getAvatar());
            }
            bindContact(user);
        }
    }

    /**
     * What a holder needs from its adapter: the active search query, the shared avatar loader, and
     * delivery of listener actions.
     */
    public interface ItemHost {
        String getQuery();

        AvatarManager getAvatarLoader();

        void dispatch(ListenerAction<ChatListAdapter.ChatItemListener> action);
    }

}
