/*
 * Stays abstract so onAnimationEnd must be implemented, while start and repeat callbacks are
 * ignored.
 */
package com.sellerio.lib.androidex;

import android.view.animation.Animation;

/**
 * AnimationListener that only needs onAnimationEnd.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
