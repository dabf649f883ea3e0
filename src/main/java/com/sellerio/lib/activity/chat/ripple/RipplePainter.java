/*
 * Drawable that paints circles into an offscreen ARGB_8888 bitmap sized to its bounds, then copies
 * that bitmap onto the target canvas. Callers add circles with addCircle and reset the list with
 * clear. Each draw refills the whole bitmap with the colour field, draws every circle as an outer
 * ring pass and an inner pass, and blits the result. Nothing is drawn until bounds have been set,
 * because the bitmap only exists after onBoundsChange.
 */
package com.sellerio.lib.activity.chat.ripple;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class RipplePainter extends Drawable {

    private static class Circle {
        public final int x;
        public final int y;
        public final int radius;

        private Circle(int x, int y, int radius) {
            this.x = x;
            this.y = y;
            this.radius = radius;
        }
    }

    /**
     * Circles are drawn in insertion order; later ones paint over earlier ones.
     */
    private List<Circle> circles = new ArrayList<>();
    private Bitmap bitmap;
    /**
     * Canvas backed by the offscreen bitmap; draw uses this one for the circles, not the canvas it
     * is given.
     */
    private Canvas canvas;
    private Paint ringPaint = new Paint();
    private Paint bitmapPaint;
    private int color;

    public void addCircle(int x, int y, int radius) {
        circles.add(new Circle(x, y, radius));
    }

    public void clear() {
        circles.clear();
    }

    @Override
    protected void onBoundsChange(Rect frame) {
        if (bitmap != null) {
            // Frees the old bitmap's pixels before a new one for the new size replaces it.
            bitmap.recycle();
        }

        // Bitmap.createBitmap requires a positive width and height, so an empty bounds rect throws
        // here.
        bitmap = Bitmap.createBitmap(frame.width(), frame.height(),
                Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            // Overwrites every pixel so circles from the previous frame don't build up.
            bitmap.eraseColor(color);

            for (Circle circle : circles) {
                drawCircle(this.canvas, circle);
            }

            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    private void drawCircle(Canvas canvas, Circle circle) {
        // Outer pass at 1.4 times the radius with alpha 127 of 255; e.g. radius 200 gives a ring
        // drawn to 280 px.
        ringPaint.setAlpha(127);
        canvas.drawCircle(circle.x, circle.y, circle.radius * 1.4f, ringPaint);

        // Inner pass at the plain radius uses the same paint with alpha 0.
        ringPaint.setAlpha(0);
        canvas.drawCircle(circle.x, circle.y, circle.radius, ringPaint);
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
