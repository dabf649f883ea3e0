/*
 * Wraps the chat lock button: it passes level and color to a LockIconTinter that recolors the
 * button's layered drawable, and runs a pulse animation while locked.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.ChatLevel;
import com.sellerio.lib.ui.ViewWrapper;

public class LockButtonViewHolder extends ViewWrapper<ImageButton> {

    private final LockIconTinter lockIcon;

    private boolean locked = false;

    public LockButtonViewHolder(ImageButton view) {
        super(view);

        Context context = view.getContext();
        Drawable drawable = view.getDrawable();
        // The button's drawable must be a LayerDrawable with the lock and circle layers, because
        // LockIconTinter casts it.
        this.lockIcon = new LockIconTinter(context, drawable);
    }

    public void setLevelColor(int color) {
        lockIcon.setColor(color);
    }

    public void setLevel(ChatLevel level) {
        lockIcon.setLevel(level);
    }

    public void setLocked(boolean value) {
        // Only a real change starts or clears the animation, so repeated setLocked(true) calls do
        // not restart the pulse.
        if (locked != value) {
            locked = value;
            View view = getView();
            if (locked) {
                final Context context = view.getContext();
                final Animation animation = AnimationUtils.loadAnimation(context, R.anim.sf__lock_pulse);
                view.startAnimation(animation);
            } else {
                view.clearAnimation();
            }
        }
    }
}
