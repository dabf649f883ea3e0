/*
 * Recycler adapter that turns each cursor row into a Group and shows its name and avatar. Inactive
 * groups are drawn at half opacity. Each row reports a tap as onMemberOpen and its single
 * context-menu item as onMemberMenu to an optional listener.
 */
package com.sellerio.lib.activity.group;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellerio.lib.R;
import com.sellerio.lib.androidex.CursorRecyclerAdapter;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.avatar.AvatarSize;
import com.sellerio.lib.avatar.AvatarView;
import com.sellerio.lib.data.model.Group;
import com.sellerio.sdk.utils.Preconditions;

public class GroupMembersAdapter extends CursorRecyclerAdapter {
    private final LayoutInflater inflater;
    private final AvatarManager avatarLoader;
    /**
     * May stay null; every callback checks it before use, so taps do nothing without a listener.
     */
    private MemberActionListener listener;

    public GroupMembersAdapter(Context context, AvatarManager avatarLoader) {
        this.inflater = LayoutInflater.from(context);
        this.avatarLoader = avatarLoader;
    }

    public void setListener(MemberActionListener listener) {
        this.listener = listener;
    }

    public MemberViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.sf__group_list_item, parent, false);
        return new MemberViewHolder(itemView);
    }

    public void bindHolder(MemberViewHolder holder, int position) {
        // Positions the shared cursor at the row, then reads the group from it.
        Cursor cursor = moveCursorTo(position);
        Group group = Group.fromCursor(cursor);
        // When no group can be read, the holder is left unbound and keeps whatever it showed
        // before.
        if (group != null) {
            holder.bind(group);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MemberViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * One per row view; it keeps the bound group so its listeners act on the current row after
     * recycling.
     */
    protected class MemberViewHolder extends RecyclerView.ViewHolder {
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps on a holder that has not been bound yet.
                if (listener != null && member != null) {
                    listener.onMemberOpen(member);
                }
            }
        };

        private final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // No menu entries are added until a group is bound.
                if (member != null) {
                    menu.setHeaderTitle(member.name);
                    menu
                            .add(R.string.sf__group_info_title)
                            .setOnMenuItemClickListener(menuItemListener)
                            ;
                }
            }
        };

        private final MenuItem.OnMenuItemClickListener menuItemListener = new MenuItem.OnMenuItemClickListener() {
            @java.lang.Override
            public boolean onMenuItemClick(MenuItem item) {
                if (listener != null && member != null) {
                    listener.onMemberMenu(member);
                    return true;
                }
                // Returning false lets other menu handling proceed when no listener is set.
                return false;
            }
        };

        private final TextView titleLabel;
        private final AvatarView avatarView;
        /**
         * Null until the first bind; set by bind on each rebind.
         */
        private Group member;

        public MemberViewHolder(View itemView) {
            super(itemView);
            titleLabel = (TextView) itemView.findViewById(R.id.title_label);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatar_view);

            itemView.setOnClickListener(clickListener);
            itemView.setOnCreateContextMenuListener(contextMenuListener);
        }

        public void bind(Group group) {
            this.member = Preconditions.checkNotNull(group);
            titleLabel.setText(group.name);
            avatarLoader.bindContact(avatarView, group, AvatarSize.BASE);
            // Inactive groups are dimmed to half opacity, active ones fully opaque.
            itemView.setAlpha(group.active ? 1.0f : 0.5f);
        }
    }

    public interface MemberActionListener {
        void onMemberOpen(Group user);
        void onMemberMenu(Group user);
    }
}
