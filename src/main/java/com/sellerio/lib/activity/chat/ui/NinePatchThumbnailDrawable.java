/*
 * Draws a nine-patch bubble and, if a thumbnail is given, the thumbnail tinted with a primary
 * color and centered inside it. The constructor halves the smaller padding on each axis so the
 * content area reaches further toward the edges, and draw scales the bitmap down, never up, to fit
 * that area before centering it.
 */
package com.sellerio.lib.activity.chat.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.sellerio.lib.util.MathUtils;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Message thumbnail drawn centered over a nine-patch background.
 *
 */
public class NinePatchThumbnailDrawable extends Drawable {

    private final Rect destRect = new Rect();
    private final Rect paddingRect = new Rect();
    private final Rect contentRect = new Rect();

    private final Bitmap thumbnail;

    private final Drawable background;

    /**
     * Created only when a thumbnail exists, so alpha calls have no effect without one.
     */
    private Paint paint;


    public NinePatchThumbnailDrawable(NinePatchDrawable background,
            Bitmap thumbnail, int primaryColor) {

        this.thumbnail = thumbnail;

        if (this.thumbnail != null) {
            this.paint = new Paint();
            // LightingColorFilter multiplies each channel by primaryColor with nothing added,
            // tinting the thumbnail.
            this.paint.setColorFilter(new LightingColorFilter(primaryColor, 0));
        }

        this.background = Preconditions.checkNotNull(background);
        this.background.getPadding(paddingRect);

        // remove half of padding to draw child at the center
        final int h2 = Math.min(paddingRect.left, paddingRect.right) / 2;
        final int v2 = Math.min(paddingRect.top, paddingRect.bottom) / 2;
        this.paddingRect.set(paddingRect.left - h2,
                             paddingRect.top - v2,
                             paddingRect.right - h2, paddingRect.bottom
                                     - v2);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();

        this.background.setBounds(bounds);
        this.background.draw(canvas);

        if (this.thumbnail == null) {
            return;
        }

        this.contentRect.set(bounds.left + paddingRect.left,
                             bounds.top + paddingRect.top, bounds.right
                                     - paddingRect.right, bounds.bottom
                                     - paddingRect.bottom);

        // Content 200x100 and bitmap 400x100 give sx 0.5, sy 1, scale 0.5, so it is drawn 200x50
        // with 25 px above; the clamp keeps small bitmaps at natural size.
        final float sx = (float) this.contentRect.width() / thumbnail.getWidth();
        final float sy = (float) this.contentRect.height() / thumbnail.getHeight();

        final float scale = MathUtils.clamp(Math.min(sx, sy), 0, 1);

        final int destWidth = (int) (thumbnail.getWidth() * scale);
        final int destHeight = (int) (thumbnail.getHeight() * scale);

        final int destLeft = contentRect.left
                + (contentRect.width() - destWidth) / 2;
        final int destTop = contentRect.top
                + (contentRect.height() - destHeight) / 2;

        this.destRect.set(destLeft, destTop, destLeft + destWidth,
                destTop + destHeight);

        canvas.drawBitmap(thumbnail, null, destRect, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        if (this.paint != null) {
            this.paint.setAlpha(alpha);
        }
    }

    @Override
    public int getAlpha() {
        // Reports 0 when there is no thumbnail paint.
        return (this.paint != null) ? this.paint.getAlpha() : 0;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // not supported
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
