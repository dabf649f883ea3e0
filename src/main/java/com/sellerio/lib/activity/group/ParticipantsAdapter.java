/*
 * Shows a group's participants in a RecyclerView, one row per User read from the cursor at the
 * bound position, with name, avatar and bold text for the signed-in user. Each row holder keeps
 * the User it last bound, and its click and context-menu listeners read that User when they fire.
 * A tap opens the row's context menu in selection mode and otherwise opens contact info for anyone
 * but the signed-in user. The removal entry asks for confirmation before handing the User to the
 * registered ParticipantRemovalListener objects. The selectionMode and canRemove flags are read
 * when a click or menu happens, so changing them takes effect without rebinding rows.
 */
package com.sellerio.lib.activity.group;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.ContactInfoActivity;
import com.sellerio.lib.androidex.CursorRecyclerAdapter;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.avatar.AvatarSize;
import com.sellerio.lib.avatar.AvatarView;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.lib.util.ListenerSet;
import com.sellerio.sdk.utils.Preconditions;

public class ParticipantsAdapter extends CursorRecyclerAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final AvatarManager avatarLoader;
    private final ListenerSet<ParticipantRemovalListener> listeners = new ListenerSet<>();
    /**
     * Read by the click listener to choose between opening the context menu and opening contact
     * info.
     */
    private boolean selectionMode = false;
    /**
     * Only matters together with selectionMode: the removal entry needs both flags.
     */
    private boolean canRemove = false;

    public ParticipantsAdapter(Context context, AvatarManager avatarLoader) {
        this.context = Preconditions.checkNotNull(context);
        this.inflater = LayoutInflater.from(context);
        this.avatarLoader = avatarLoader;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setCanRemove(boolean canRemove) {
        this.canRemove = canRemove;
    }

    public void addListener(ParticipantRemovalListener listener) {
        listeners.add(listener);
    }

    public ParticipantViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.sf__contact_list_item, parent, false);
        return new ParticipantViewHolder(view);
    }

    public void bindItemHolder(ParticipantViewHolder holder, int position) {
        // moveCursorTo positions the cursor on the row before User.fromCursor reads it; when no
        // User comes back, bind is skipped.
        User user = User.fromCursor(moveCursorTo(position));
        if (user != null) {
            holder.bind(user);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only produces ParticipantViewHolder instances.
        bindItemHolder((ParticipantViewHolder) holder, position);
    }

    class ParticipantViewHolder extends RecyclerView.ViewHolder {
        private final AvatarView avatar;
        private final TextView titleLabel;

        /**
         * Null until the first bind, which is why the listeners below check it before use.
         */
        private User participant;

        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode) {
                    itemView.showContextMenu();
                } else {
                    long currentUserId = CoreManager.getInstance().requireSession().getUserId();
                    // The signed-in user's own row never opens contact info from a tap.
                    if (participant != null && participant.id != currentUserId) {
                        openContactInfo();
                    }
                }
            }
        };

        private final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (participant != null) {
                    long currentUserId = CoreManager.getInstance().requireSession().getUserId();
                    if (participant.id != currentUserId) {
                        menu.add(R.string.sf__group_info_user_menu_profile)
                                .setOnMenuItemClickListener(profileListener);
                    }
                    // The removal entry is offered only for other users, and only when both
                    // selectionMode and canRemove are set.
                    if (selectionMode && canRemove && participant.id != currentUserId) {
                        menu.add(v.getContext().getString(R.string.sf__group_info_user_menu_delete)
                                .replace("{name}", "" + participant.name))
                                .setOnMenuItemClickListener(deleteListener);
                    }
                }
            }
        };

        private final MenuItem.OnMenuItemClickListener deleteListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The participant is copied into a final local here, so the confirm callback
                // removes the user that was shown when the menu was used, even if the holder is
                // rebound to another row before the dialog is answered.
                final User user = Preconditions.checkNotNull(participant);
                Context context = itemView.getContext();
                Dialogs.showDecisionDialog(
                        context,
                        context.getString(R.string.sf__group_info_delete_participant_confirm)
                                .replace("{name}", "" + user.name),
                        new Dialogs.DecisionDialogListener() {
                            @Override
                            public void onAccepted() {
                                listeners.dispatch(new ListenerSet.ListenerAction<ParticipantRemovalListener>() {
                                    @Override
                                    public void perform(ParticipantRemovalListener listener) {
                                        listener.onRemove(user);
                                    }
                                });
                            }
                        });
                // Returning true marks the menu click as handled.
                return true;
            }
        };

        private final MenuItem.OnMenuItemClickListener profileListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openContactInfo();
                return true;
            }
        };

        ParticipantViewHolder(View itemView) {
            super(itemView);
            // The listeners are attached once per holder and never replaced; only participant
            // changes between binds.
            itemView.setOnClickListener(clickListener);
            itemView.setOnCreateContextMenuListener(contextMenuListener);
            this.avatar = (AvatarView) itemView.findViewById(R.id.avatar_view);
            this.titleLabel = (TextView) itemView.findViewById(R.id.title_label);
        }

        public void bind(User participant) {
            this.participant = Preconditions.checkNotNull(participant);
            titleLabel.setText(participant.name);
            avatarLoader.bind(avatar, participant, AvatarSize.BASE);
            long currentUserId = CoreManager.getInstance().requireSession().getUserId();
            // The typeface is set in both cases because recycled holders may still carry BOLD from
            // a previous row.
            titleLabel.setTypeface(null, this.participant.id == currentUserId ? Typeface.BOLD : Typeface.NORMAL);
        }

        private void openContactInfo() {
            // Uses the adapter's context, not the row view's, to start the contact screen.
            new ContactInfoActivity.ContactInfoIntentBuilder(context,participant.id).start();
        }
    }

    public interface ParticipantRemovalListener {
        void onRemove(User participant);
    }
}
