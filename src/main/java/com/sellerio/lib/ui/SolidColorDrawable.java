/*
 * Draws one anti-aliased color filling its bounds, with alpha and a color filter applied through a
 * single Paint.
 */
package com.sellerio.lib.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class SolidColorDrawable extends Drawable {
    private final RectF bounds = new RectF();
    private final Paint paint = new Paint();

    public SolidColorDrawable(int color) {
        paint.setColor(color);
        paint.setAntiAlias(true);
    }
    
    @Override
    protected void onBoundsChange(Rect bounds) {
        this.bounds.set(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(bounds, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
