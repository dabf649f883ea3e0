/*
 * Message row that adds an optional author avatar and a status label to SwipeableViewHolder.
 * refreshAvatar binds the avatar from the contact cache, or asks the cache to fetch the contact
 * when it is missing. buildLabel joins the time, the author's name (only when selectable) and the
 * remaining duration. It appends a primary-coloured bullet for an "in_unread" message that the
 * dispatcher has not yet throttled. onAfterAction rebuilds the label, which removes the bullet
 * once markRead has throttled the id.
 */
package com.sellerio.lib.activity.chat.ui;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.ContactCache;
import com.sellerio.lib.androidex.StyledTypefaceSpan;
import com.sellerio.lib.avatar.AvatarSize;
import com.sellerio.lib.avatar.AvatarView;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.message.MessageDispatcher;
import com.sellerio.lib.util.Strings;
import com.sellerio.lib.util.ViewUtils;
import com.sellerio.lib.activity.chat.item.UnreadTracker;

public class AvatarViewHolder extends SwipeableViewHolder {

    private final AvatarView avatar;

    private boolean selectable = false;
    private boolean avatarShown = false;

    public AvatarViewHolder(LinearLayout view, Host dataSource) {
        super(view, dataSource);

        avatar = (AvatarView) view.findViewById(R.id.avatar);
        avatar.setPresenceVisible(false);
        // Hidden at start to match avatarShown = false, so the first setAvatarShown(true) is a
        // real change.
        avatar.setVisibility(View.GONE);
    }

    @Override
    public void bind(UnreadTracker item, UnreadTracker previous, ThemeColorizer theme) {
        super.bind(item, previous, theme);

        // Sync avatar
        refreshAvatar();
    }

    public void refreshAvatar() {
        // Skips the cache lookup entirely while the avatar is hidden.
        if (avatarShown) {
            Message message = getMessage();
            ContactCache contactCache = host().getContactCache();
            User user = contactCache.getContact(message.authorId);

            if (user != null) {
                host().getAvatarLoader().bind(avatar, user, AvatarSize.ICON);
            } else {
                // On a cache miss only a request is made; the avatar is not bound on this pass.
                contactCache.requestContact(message.authorId);
            }
        }
    }

    public void setSelectable(boolean newSelectable) {
        selectable = newSelectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setAvatarShown(boolean newAvatarShown) {
        // Visibility is touched only when the flag actually changes.
        if (avatarShown != newAvatarShown) {
            avatarShown = newAvatarShown;
            ViewUtils.setVisible(avatar, avatarShown);
        }
    }

    public boolean isAvatarShown() {
        return avatarShown;
    }

    @Override
    protected CharSequence buildLabel(Message message) {
        String time = formatTime(message);
        String durationStr = formatDuration(message);

        String contactName = null;
        if (selectable) {
            ContactCache contactCache = host().getContactCache();
            User user = contactCache.getContact(message.authorId);
            if (user != null) {
                contactName = user.name;
            }
        }

        // Parts are joined with single spaces, and the contact name is included only for
        // selectable rows whose author is in the cache.
        CharSequence label = Strings.joinNonEmpty(" ", time, contactName, durationStr);

        CoreManager core = CoreManager.getInstance();
        MessageDispatcher dispatcher = core.getMessageDispatcher();

        // The bullet appears only while the message is "in_unread" and its id is not throttled by
        // the dispatcher.
        if ("in_unread".equals(message.readStatus) && !dispatcher.isThrottled(message.id)) {
            Typeface typeface = CoreManager.getInstance().getTypeface();
            StyledTypefaceSpan fontSpan = new StyledTypefaceSpan("sans", typeface);
            int primaryColor = getColors().getPrimaryColor();
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(primaryColor);
            SpannableString bullet = new SpannableString("\u25cf");
            // Both spans cover the one bullet character, range 0 to 1.
            bullet.setSpan(fontSpan, 0, 1, 0);
            bullet.setSpan(colorSpan, 0, 1, 0);
            label = TextUtils.concat(label + " ", bullet);
        }

        return label;
    }

    @Override
    protected void onAfterAction() {
        super.onAfterAction();
        // Called after markRead throttles the message, so the rebuilt label now fails the
        // isThrottled check and drops the bullet.
        updateTimeLabel();
    }

}
