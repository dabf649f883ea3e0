/*
 * Wraps a contact avatar and a floating action button whose icon and click meaning depend on the
 * current ActionMode. setMode picks the icon and visibility, and the shared click listener reads
 * the same mode to decide whether to report an edit or a reset to the registered ActionListener.
 * The holder never draws the avatar itself; a caller's AvatarListener fills the view in.
 */
package com.sellerio.lib.activity.contacts;

import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.sellerio.lib.R;
import com.sellerio.lib.avatar.AvatarView;
import com.sellerio.lib.ui.ViewWrapper;

public class ContactActionHolder extends ViewWrapper<View> {
    private final AvatarView avatarView;
    private final FloatingActionButton actionButton;
    /**
     * Null means no action: the button is hidden and taps report nothing.
     */
    private ActionMode mode = null;

    private ActionListener listener;

    public ContactActionHolder(View view) {
        super(view);

        avatarView = (AvatarView) view.findViewById(R.id.avatar_view);
        avatarView.setPresenceVisible(false);

        actionButton = (FloatingActionButton) view.findViewById(R.id.action_button);
        actionButton.setOnClickListener(clickListener);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public void bindAvatar(AvatarListener binder) {
        // bindAvatar is called here at bind time, handing the binder the avatar view. No tap is
        // involved.
        binder.bindAvatar(avatarView);
    }

    public void setMode(ActionMode mode) {
        // Repeated calls with the same mode return early, so the icon and visibility are not
        // reset.
        if (this.mode != mode) {
            this.mode = mode;

            if (this.mode != null) {
                int icon = iconForMode(this.mode);
                actionButton.setIcon(icon);

                actionButton.setVisibility(View.VISIBLE);
            } else {
                actionButton.setVisibility(View.GONE);
            }
        }
    }

    private int iconForMode(ActionMode mode) {
        int icon;

        switch (mode) {
            case EDIT:
                icon = R.drawable.sf__ic_create_grey600_18dp;
                break;
            case RESET:
                icon = R.drawable.sf__ic_clear_grey600_18dp;
                break;
            default:
                // Cannot be reached with the two current enum values; a constant added to
                // ActionMode without an icon here fails on its first setMode.
                throw new IllegalArgumentException("unsupported button mode");
        }

        return icon;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no listener set, or with a null mode, taps are ignored.
            if (listener != null) {
                if (mode == ActionMode.EDIT) {
                    listener.onEdit();
                } else if (mode == ActionMode.RESET) {
                    listener.onReset();
                }
            }
        }
    };

    public interface ActionListener {
        void onEdit();

        void onReset();
    }

    public enum ActionMode {
        EDIT, RESET
    }

    public interface AvatarListener {
        void bindAvatar(AvatarView view);
    }
}
