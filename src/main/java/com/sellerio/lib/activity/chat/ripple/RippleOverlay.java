/*
 * Draws a ripple layer over an activity, using a full-size FrameLayout whose background is a
 * RipplePainter. animateFrom measures the view's on-screen frame and resets the painter to a
 * single circle centred on it. show and hide add the container to the window's decor view or
 * remove it from there. The showing flag makes repeated calls no-ops, so the listener gets one
 * callback per real change.
 */
package com.sellerio.lib.activity.chat.ripple;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * An overlay that draws a ripple over an activity, originating from a view's
 * frame to the activity's root view.
 */
public class RippleOverlay {

    /**
     * A listener that will be notified when an overlay has
     * been shown/hidden.
     */
    public interface Listener {
        public void onShow(RippleOverlay overlay);
        public void onHide(RippleOverlay overlay);
    }

    private Activity activity;
    private ViewGroup container;
    private RipplePainter painter;
    /**
     * Guards show/hide; adding the same container to the decor view a second time would throw,
     * because a view can have only one parent.
     */
    private boolean showing;

    private Listener listener;

    public RippleOverlay(Activity activity) {
        this.activity = activity;
        this.container = new FrameLayout(activity);
        this.painter = new RipplePainter();
        container.setBackground(painter);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void animateFrom(View view) {
        Rect frame = new Rect();
        view.getGlobalVisibleRect(frame);
        // The larger side of the frame becomes the radius, e.g. a 200×80 frame gives a radius of
        // 200.
        int radius = Math.max(frame.width(), frame.height());

        // Clears first so the painter holds only this one circle and no earlier one.
        painter.clear();
        painter.addCircle(frame.centerX(), frame.centerY(), radius);
        painter.invalidateSelf();
    }

    public void show() {
        if (!showing) {
            showing = true;
            ViewGroup decor = getDecorView();
            decor.addView(container);

            if (listener != null) {
                listener.onShow(this);
            }
        }
    }

    public void hide() {
        if (showing) {
            showing = false;
            ViewGroup decor = getDecorView();
            decor.removeView(container);

            if (listener != null) {
                listener.onHide(this);
            }
        }
    }

    public boolean isShowing() {
        return showing;
    }

    private ViewGroup getDecorView() {
        // The cast relies on the window's decor view being a ViewGroup, so the container can be
        // added to it.
        Window window = activity.getWindow();
        return (ViewGroup) window.getDecorView();
    }

}
