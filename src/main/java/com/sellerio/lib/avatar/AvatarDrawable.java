/*
 * Base drawable that holds one avatar value and size between attach and detach, so pooled
 * instances can be rebound to new avatars. Subclasses do the drawing and get the latest bounds
 * copied into a float rectangle.
 */
package com.sellerio.lib.avatar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.sellerio.sdk.utils.Preconditions;

public abstract class AvatarDrawable<TAvatar> extends Drawable {

    private final RectF bounds = new RectF();
    private int alpha = 255;
    /**
     * Doubles as the attached flag: it is non-null exactly while the drawable is attached.
     */
    private TAvatar avatar = null;
    private AvatarSize size = null;
    private ColorFilter colorFilter = null;

    protected abstract void drawAvatar(Canvas canvas, RectF bounds);

    public TAvatar getAvatar() {
        // Throws instead of returning null when called on a detached drawable.
        return Preconditions.checkNotNull(avatar);
    }

    protected void attach(TAvatar avatar, AvatarSize size) {
        // Attaching twice without a detach in between fails this check.
        Preconditions.checkState(!isAttached());
        this.avatar = Preconditions.checkNotNull(avatar);
        this.size = Preconditions.checkNotNull(size);
    }

    public void detach() {
        Preconditions.checkState(isAttached());
        this.avatar = null;
        this.size = null;
    }

    public boolean isAttached() {
        return avatar != null;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Copying the integer bounds once here lets draw pass a RectF without allocating on every
        // frame.
        this.bounds.set(bounds);
    }

    protected RectF getBoundsRect() {
        return bounds;
    }

    @Override
    public void draw(Canvas canvas) {
        drawAvatar(canvas, bounds);
    }

    @Override
    public int getOpacity() {
        return -3;
    }

    @Override
    public void setAlpha(int alpha) {
        // Only stored here; subclasses can read it through getAlpha.
        this.alpha = alpha;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.colorFilter = cf;
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }
}
