/*
 * Tints the layers of a lock icon from the chat's security level and a primary color. The
 * constructor pulls the lock bitmap and three circle layers out of a LayerDrawable by id and loads
 * default colors. setColor and setLevel each store a changed value and call applyColors, which
 * does nothing until a level is set. applyColors maps the level to a ColorSet and applies each
 * color with MULTIPLY. It then centers the lock when all circle colors are zero and pins it to the
 * top otherwise.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import com.sellerio.lib.R;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.lib.activity.chat.ChatLevel;

public class LockIconTinter {

    private final BitmapDrawable lockBitmap;
    private final Drawable firstCircle;
    private final Drawable secondCircle;
    private final Drawable thirdCircle;

    private final int disabledColor;

    /**
     * Starts as the sf__primary resource color and is replaced through setColor.
     */
    private Integer primaryColor;
    private final int negativeColor;

    /**
     * Null until the first setLevel, and applyColors waits for it.
     */
    private ChatLevel level;

    /**
     * One color per layer; under MULTIPLY a color of 0 gives zero alpha, which makes that layer
     * transparent.
     */
    private static class ColorSet {
        public final int lockColor;
        public final int firstCircleColor;
        public final int secondCircleColor;
        public final int thirdCircleColor;

        public ColorSet(int lockColor, int firstCircleColor, int secondCircleColor, int thirdCircleColor) {
            this.lockColor = lockColor;
            this.firstCircleColor = firstCircleColor;
            this.secondCircleColor = secondCircleColor;
            this.thirdCircleColor = thirdCircleColor;
        }
    }

    public LockIconTinter(Context context, Drawable drawable) {

        // The drawable must be a LayerDrawable whose layers carry these ids.
        LayerDrawable ld = (LayerDrawable) drawable;

        this.lockBitmap = (BitmapDrawable) ld.findDrawableByLayerId(R.id.lock_bitmap);
        this.firstCircle = ld.findDrawableByLayerId(R.id.first_circle);
        this.secondCircle = ld.findDrawableByLayerId(R.id.second_circle);
        this.thirdCircle = ld.findDrawableByLayerId(R.id.third_circle);
        this.disabledColor = AndroidCompat.getColorCompat(context, R.color.sf__disabled);
        this.primaryColor = AndroidCompat.getColorCompat(context, R.color.sf__primary);
        this.negativeColor = AndroidCompat.getColorCompat(context, R.color.sf__negative);
    }

    public void setColor(int color) {
        if ((primaryColor != null) && (primaryColor != color)) {
            primaryColor = color;
            applyColors();
        }
    }

    public void setLevel(ChatLevel level) {
        if (this.level != level) {
            this.level = level;
            applyColors();
        }
    }

    private void applyColors() {
        if ((level != null) && (primaryColor != null)) {
            ColorSet colorSet = resolveColors(level, primaryColor);
            // mutate gives the lock bitmap its own state, so its filter does not reach other
            // drawables loaded from the same resource.
            lockBitmap.mutate().setColorFilter(colorSet.lockColor, PorterDuff.Mode.MULTIPLY);
            firstCircle.setColorFilter(colorSet.firstCircleColor, PorterDuff.Mode.MULTIPLY);
            secondCircle.setColorFilter(colorSet.secondCircleColor, PorterDuff.Mode.MULTIPLY);
            thirdCircle.setColorFilter(colorSet.thirdCircleColor, PorterDuff.Mode.MULTIPLY);
            int gravity;
            // With every circle transparent the lock alone is centered; otherwise it sits at the
            // top above the circles.
            final boolean hide = (colorSet.firstCircleColor == 0) && (colorSet.secondCircleColor == 0) && (colorSet.thirdCircleColor == 0);
            if (hide) {
                gravity = Gravity.CENTER;
            } else {
                gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            }
            lockBitmap.setGravity(gravity);
        }
    }

    private ColorSet resolveColors(ChatLevel level, int primaryColor) {
        final ColorSet colorSet;

        // LEVEL1 takes the negative color and the other listed levels the primary color. Each
        // listed level sets all circles to 0, so for them the lock is centered. Any other level
        // throws.
        switch (level) {
            case LEVEL0: {
                colorSet = new ColorSet(primaryColor, 0, 0, 0);
            } break;
            case LEVEL1: {
                colorSet = new ColorSet(negativeColor, 0, 0, 0);
            } break;
            case LEVEL2: {
                colorSet = new ColorSet(primaryColor, 0, 0, 0);
            } break;
            case LEVEL3: {
                colorSet = new ColorSet(primaryColor, 0, 0, 0);
            } break;
            default: {
                throw new IllegalArgumentException("unknown security level");
            }
        }

        return colorSet;
    }

}
