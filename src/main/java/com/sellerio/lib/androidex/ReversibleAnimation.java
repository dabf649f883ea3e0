package com.sellerio.lib.androidex;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that can run in two directions.
 */
public abstract class ReversibleAnimation extends Animation {
    private boolean reversed;

    public ReversibleAnimation() {
        reversed = false;
    }

    public void setReversed(boolean b) {
        reversed = b;
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * This is final so reversal can't be bypassed. Subclasses get the mirrored time through
     * applyInterpolated.
     */
    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        if (reversed) {
            // The already interpolated time is mirrored, so 0.25 becomes 0.75 and the animation
            // runs from end to start.
            interpolatedTime = 1.0f - interpolatedTime;
        }
        applyInterpolated(interpolatedTime, t);
    }

    /**
     * Subclasses override this instead of {@link #applyTransformation(float, android.view.animation.Transformation)}
     * which implements supporting {@link #isReversed()}
     */
    protected abstract void applyInterpolated(float interpolatedTime, Transformation t);
}
