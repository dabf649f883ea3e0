/*
 * Manages the chat screen's action bar. The constructor inflates a custom view with lock and call
 * buttons and an avatar, and places it at the right of the bar. Taps on those three views are sent
 * to every registered ChatHeaderListener through a ListenerSet. The subtitle follows a
 * TypingIndicator, which calls back whenever its text changes. The call button's tint depends on
 * both the enabled flag and the ThemeColorizer. No tint is applied until setChatInfo has supplied
 * the colorizer.
 */
package com.sellerio.lib.activity.chat;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.ui.LockButtonViewHolder;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.avatar.AvatarSize;
import com.sellerio.lib.avatar.AvatarView;
import com.sellerio.lib.chatstate.TypingState;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Group;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.lib.util.ListenerSet;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ViewUtils;

import java.util.List;

public class ChatHeader {

    public interface ChatHeaderListener {
        public void onAvatarClick();
        public void onLockClick();
        public void onCallClick();
    }

    /**
     * Each listener added here receives every avatar, lock and call tap.
     */
    private final ListenerSet<ChatHeaderListener> listeners = new ListenerSet<ChatHeaderListener>();

    private final AvatarManager avatarLoader;

    private final Context context;
    private final ActionBar actionBar;
    private final LockButtonViewHolder lockButton;
    private final ImageButton callButton;
    private final AvatarView avatarView;
    private final TypingIndicator titleController;

    /**
     * This stays null until setChatInfo runs, and updateCallButtonColor does nothing while it is
     * null.
     */
    private ThemeColorizer info;
    /**
     * The starting value matches the setCallEnabled(false) call in the constructor, so that call
     * changes nothing, and the button stays untinted until setChatInfo.
     */
    private boolean enabled = false;

    public ChatHeader(Context context, ActionBar actionBar, AvatarManager avatarLoader) {
        this.context = Preconditions.checkNotNull(context);
        this.avatarLoader = Preconditions.checkNotNull(avatarLoader);
        this.actionBar = Preconditions.checkNotNull(actionBar);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        ViewGroup actionBarView = (ViewGroup) View.inflate(context, R.layout.sf__chat_action_bar, null);

        ImageButton lockButtonView = (ImageButton) actionBarView.findViewById(R.id.lock_button);
        lockButton = new LockButtonViewHolder(lockButtonView);
        // The click listener fields are declared lower in the class, but field initializers run
        // before the constructor body, so they are already set here. The same holds for
        // titleListener at the end of the constructor.
        lockButtonView.setOnClickListener(lockClickListener);

        callButton = (ImageButton) actionBarView.findViewById(R.id.call_button);
        callButton.setOnClickListener(callClickListener);

        setCallEnabled(false);

        avatarView = (AvatarView) actionBarView.findViewById(R.id.avatar_view);
        avatarView.setOnClickListener(avatarClickListener);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL
        );
        actionBar.setCustomView(actionBarView, layoutParams);

        // The subtitle changes only through titleListener, so setStatusText and setParticipants
        // show up only once the indicator fires onTypingChanged.
        this.titleController = new TypingIndicator(titleListener);
    }

    private final TypingIndicator.TypingListener titleListener = new TypingIndicator.TypingListener() {
        @Override
        public void onTypingChanged() {
            String presenceText = titleController.getText();
            actionBar.setSubtitle(presenceText);
        }
    };

    public void setChatInfo(ThemeColorizer info) {
        // The call button is repainted now that a colorizer exists, and the lock button takes the
        // same primary colour for its level.
        this.info = Preconditions.checkNotNull(info);

        updateCallButtonColor();

        int levelColor = info.getPrimaryColor();
        lockButton.setLevelColor(levelColor);
    }

    public void addListener(ChatHeaderListener listener) {
        listeners.add(listener);
    }

    public void setTitle(String text) {
        actionBar.setTitle(text);
    }

    public void setStatusText(String text) {
        titleController.setText(text);
    }

    public void setParticipants(TypingState typingState, List<String> participants) {
        titleController.setTypingState(typingState, participants);
    }

    public void setPresenceVisible(boolean state) {
        avatarView.setPresenceVisible(state);
    }

    public void setAvatarContact(User contact) {
        // The contact avatar is drawn at icon size; setAvatarConversation below does the same for
        // a group.
        avatarLoader.bind(avatarView, contact, AvatarSize.ICON);
    }

    public void setAvatarConversation(Group conversation) {
        avatarLoader.bindContact(avatarView, conversation, AvatarSize.ICON);
    }

    public View getLockView() {
        return lockButton.getView();
    }

    public void setLockVisible(boolean value) {
        ViewUtils.setVisible(lockButton.getView(), value);
    }

    public void setLocked(boolean locked) {
        lockButton.setLocked(locked);
    }

    public void setLockStatus(ChatLevel level) {
        lockButton.setLevel(level);
    }

    public void setCallVisible(boolean value) {
        ViewUtils.setVisible(callButton, value);
    }

    public void setCallEnabled(boolean value) {
        // The button is repainted only when the value actually changes, so repeated calls with the
        // same value cost nothing.
        if (this.enabled != value) {
            this.enabled = value;
            updateCallButtonColor();
        }
    }

    private void updateCallButtonColor() {
        if (info != null) {
            int color;
            // An enabled button uses the theme's primary colour; a disabled one uses the shared
            // disabled colour resource.
            if (enabled) {
                color = info.getPrimaryColor();
            } else {
                color = AndroidCompat.getColorCompat(context, R.color.sf__disabled);
            }
            // This tints the drawable the call button currently holds.
            ViewUtils.tintDrawable(callButton.getDrawable(), color);
        }
    }

    private final View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listeners.dispatch(new ListenerSet.ListenerAction<ChatHeaderListener>() {
                @Override
                public void perform(ChatHeaderListener listener) {
                    listener.onAvatarClick();
                }
            });
        }
    };

    private final View.OnClickListener lockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listeners.dispatch(new ListenerSet.ListenerAction<ChatHeaderListener>() {
                @Override
                public void perform(ChatHeaderListener listener) {
                    listener.onLockClick();
                }
            });
        }
    };

    private final View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listeners.dispatch(new ListenerSet.ListenerAction<ChatHeaderListener>() {
                @Override
                public void perform(ChatHeaderListener listener) {
                    listener.onCallClick();
                }
            });
        }
    };
}
