/*
 * Draws an avatar as a filled oval in the model's color, with the model's name in white text
 * centered on it. attach sets the color and a text size chosen from resource dimensions for the
 * avatar size, then computes the text position. Bounds changes recompute that position, and
 * drawAvatar only draws with the stored values.
 */
package com.sellerio.lib.avatar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.sellerio.lib.R;

public class InitialsAvatarDrawable extends AvatarDrawable<AvatarModel> {
    private final Paint circlePaint;
    private final Paint textPaint;
    private final Context context;
    /**
     * Scratch rectangle and point reused by updateTextPosition so that no objects are allocated on
     * each layout.
     */
    private final Rect textBounds = new Rect();
    private final Point textPosition = new Point();

    public InitialsAvatarDrawable(Context context) {
        this.context = context;
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
    }

    @Override
    public void attach(AvatarModel avatar, AvatarSize size) {
        super.attach(avatar, size);
        circlePaint.setColor(avatar.color);
        // The text size must be set before measuring, because updateTextPosition measures with
        // textPaint.
        final int textSize = textSizeFor(size);
        textPaint.setTextSize(textSize);
        updateTextPosition();
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateTextPosition();
    }

    /**
     * Centers the measured glyph box, not the baseline: x = left + width/2 - box centerX, and y
     * likewise. For vertical bounds 0..100 and a box from top -30 to bottom 0, centerY is -15, so
     * the baseline goes at 65 and the glyphs span 35 to 65 around 50.
     */
    private void updateTextPosition() {
        final Rect textBounds = this.textBounds;
        AvatarModel avatar = getAvatar();
        // Needs an attached model, because its name is what gets measured.
        textPaint.getTextBounds(avatar.name, 0, avatar.name.length(), textBounds);
        final RectF bounds = getBoundsRect();
        final Point p = this.textPosition;
        p.set((int) (bounds.left + bounds.width() / 2 - textBounds.exactCenterX()),
                (int) (bounds.top + bounds.height() / 2 - textBounds.exactCenterY()));
    }

    @Override
    protected void drawAvatar(Canvas canvas, RectF bounds) {
        AvatarModel avatar = getAvatar();
        canvas.drawOval(bounds, circlePaint);
        canvas.drawText(avatar.name, textPosition.x, textPosition.y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        super.setColorFilter(colorFilter);
        circlePaint.setColorFilter(colorFilter);
    }

    private int textSizeFor(AvatarSize size) {
        int textSize;
        Resources res = context.getResources();
        switch (size) {
            case BASE:
                textSize = res.getDimensionPixelSize(R.dimen.sf__base_avatar_text_size);
                break;
            case LARGE:
                textSize = res.getDimensionPixelSize(R.dimen.sf__large_avatar_text_size);
                break;
            case ICON:
                textSize = res.getDimensionPixelSize(R.dimen.sf__icon_avatar_text_size);
                break;
            // Any size other than BASE, LARGE or ICON is rejected.
            default:
                throw new IllegalArgumentException("unknown avatar size");
        }
        return textSize;
    }

}
