/*
 * A ViewGroup that stacks a full-size ImageView showing the avatar drawable under an optional
 * online badge in the bottom-right corner. It remembers the online state, so a badge created later
 * starts out correct. It also reports window attach and detach to its AvatarManager, which uses
 * them to decide which views to keep rebinding.
 */
package com.sellerio.lib.avatar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AvatarView extends ViewGroup {

    private boolean attached = false;
    private final ImageView avatarImage;
    private OnlineStatusView onlineBadge;
    /**
     * Last drawable set by the manager, which reads it to recycle before rebinding.
     */
    private AvatarDrawable content;
    private AvatarManager manager;
    /**
     * Kept even with no badge, so a newly added badge shows the right state.
     */
    private boolean online;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        avatarImage = new ImageView(context);
        addView(avatarImage);

        // The badge starts visible; the manager hides it on bind when no online state applies.
        setPresenceVisible(true);
    }

    public void setContent(AvatarDrawable drawable) {
        // Null is rejected, so the content only ever changes by replacement.
        this.content = android.support.v4.util.Preconditions.checkNotNull(drawable);
        avatarImage.setImageDrawable(drawable);
    }

    public AvatarDrawable getContent() {
        return this.content;
    }

    public void setPresenceVisible(boolean visible) {
        // Creating and removing only when the state flips keeps repeated calls from adding a
        // second badge.
        if (visible && onlineBadge == null) {
            this.onlineBadge = new OnlineStatusView(getContext());
            onlineBadge.setOnline(online);
            addView(onlineBadge);
        }
        else if (!visible && onlineBadge != null) {
            removeView(onlineBadge);
            onlineBadge = null;
        }
    }

    public void setOnline(boolean online) {
        this.online = online;
        if(onlineBadge != null) {
            onlineBadge.setOnline(online);
        }
    }

    public void setManager(AvatarManager manager) {
        this.manager = manager;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        avatarImage.layout(0, 0, width, height);
        // Example: in a 90 px square, the badge spans from 59 px (90 x 0.66 = 59.4, truncated) to
        // 90 px on both axes.
        if(onlineBadge != null) {
            // badge occupies the bottom-right third of the view
            onlineBadge.layout((int)(width * 0.66f), (int)(height * 0.66f), width, height);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
        // The manager is set only by binding, so a view that was never bound is not tracked.
        if(manager != null) {
            manager.attachView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
        if(manager != null) {
            manager.detachView(this);
        }
    }

    public boolean isAttached() {
        return attached;
    }
}
