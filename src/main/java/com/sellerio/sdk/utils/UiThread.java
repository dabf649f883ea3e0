/*
 * Static access to the main thread through one Handler on the main Looper. run executes inline
 * when already on the main thread and posts otherwise, while post and postDelayed always queue.
 * postEvent delivers an EventBus event on the main thread, and the assert methods throw
 * IllegalStateException on the wrong thread.
 */
package com.sellerio.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import com.sellerio.eventbus.EventBus;

public final class UiThread {
    private static final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());

    public static void run(Runnable runnable) {
        if (isUiThread()) {
            runnable.run();
        } else {
            mUiThreadHandler.post(runnable);
        }
    }

    public static void post(Runnable runnable) {
        mUiThreadHandler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMs) {
        mUiThreadHandler.postDelayed(runnable, delayMs);
    }

    public static void postEvent(final EventBus target, final Object event) {
        run(new Runnable() {
            @Override
            public void run() {
                target.post(event);
            }
        });
    }

    /**
     * Removes only pending posts of this exact Runnable instance, so callers must keep the
     * reference they posted.
     */
    public static void removeCallback(Runnable runnable) {
        mUiThreadHandler.removeCallbacks(runnable);
    }

    public static boolean isUiThread() {
        return Thread.currentThread() == mUiThreadHandler.getLooper().getThread();
    }

    public static void assertUiThread() {
        if (!isUiThread()) {
            throw new IllegalStateException("Method called from non-main thread");
        }
    }

    public static void assertBgThread() {
        if (isUiThread()) {
            throw new IllegalStateException("Method called from non-bg thread");
        }
    }

}
