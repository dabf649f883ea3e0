/*
 * Base for objects that supply an avatar drawable that can change over time, telling one
 * registered callback when it does. The attach and detach hooks do nothing here; subclasses use
 * them to start and stop work.
 */
package com.sellerio.lib.avatar;

import android.graphics.drawable.Drawable;

import com.sellerio.sdk.utils.Preconditions;

public abstract class AvatarLoader<TAvatar> {

    private final TAvatar avatar;
    private Callback callback;

    public AvatarLoader(TAvatar avatar) {
        this.avatar = Preconditions.checkNotNull(avatar);
    }

    public interface Callback {
        void onAvatarChanged();
    }

    public abstract Drawable getDrawable();

    public TAvatar getAvatar() {
        return avatar;
    }

    public void onAttach() {
    }

    public void onDetach() {
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    protected void notifyChanged() {
        if(this.callback != null) {
            callback.onAvatarChanged();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality, so two loaders for the same avatar are never equal.
        return o == this;
    }
}
