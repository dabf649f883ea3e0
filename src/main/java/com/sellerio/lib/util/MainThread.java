/*
 * Routes work to the Android main looper through one shared Handler and posts event-bus events
 * from there. Sync variants run inline when already on the main thread and queue otherwise; async
 * variants always queue first. postEventAndWait blocks a background thread until delivery finishes
 * and rethrows any subscriber exception there.
 */
package com.sellerio.lib.util;

import android.os.Handler;
import android.os.Looper;

import com.sellerio.eventbus.EventBus;
import com.sellerio.lib.core.CoreManager;

import java.util.concurrent.Executor;

/**
 * Utilities for handling calls on the "main" UI thread
 */
public final class MainThread {
  /**
   * Posts, delayed posts and removals all go through this one Handler, so removeFromMainThread can
   * cancel only runnables posted by this class.
   */
  private static final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * When already on the main thread the runnable finishes before this returns; otherwise it runs
   * later, after earlier queued work.
   */
  public static void runOnMainThread(Runnable runnable) {
    if (isMainThread()) {
      runnable.run();
    } else {
      postToMainThread(runnable);
    }
  }

  /**
   * Runs the given {@link Runnable} on the provided {@link java.util.concurrent.Executor} if the
   * current thread is the main-thread, otherwise, runs it directly on the current thread.
   */
  public static void runOffMainThread(Executor executor, Runnable runnable) {
    if (isMainThread()) {
      executor.execute(runnable);
    } else {
      runnable.run();
    }
  }

  public static void postToMainThread(Runnable runnable) {
    handler.post(runnable);
  }

  public static void postToMainThreadDelayed(Runnable runnable, long delayMillis) {
    handler.postDelayed(runnable, delayMillis);
  }

  public static void removeFromMainThread(Runnable runnable) {
    handler.removeCallbacks(runnable);
  }

  public static void postEvent(final Object event) {
    postEventThen(event, null);
  }

  public static void postEventThen(final Object event, final Runnable then) {
    EventBus eventBus = CoreManager.getInstance().getEventBus();
    postEventOnBus(eventBus, event, then);
  }

  /**
   * On the main thread, the event and then both complete before this returns; then always runs
   * after eventBus.post returns.
   */
  public static void postEventOnBus(final EventBus eventBus, final Object event, final Runnable then) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        eventBus.post(event);
        if (then != null) {
          then.run();
        }
      }
    });
  }

  /**
   * Must run off the main thread: there runOnMainThread would run inline, notify before the wait,
   * and the wait would never end.
   */
  public static void postEventAndWait(final Object event) {
    assertNotMainThread();

    final Object lock = new Object();
    final ValueHolder<Exception> exHolder = new ValueHolder<Exception>();

    try {
      synchronized (lock) {
        // Posting while holding the lock keeps the notify from happening before the wait starts
        MainThread.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            try {
              CoreManager.getInstance().getEventBus().post(event);
            } catch (Exception e) {
              // A subscriber exception is stored rather than thrown, so notify still happens; it
              // is rethrown on the calling thread below.
              exHolder.setValue(e);
            } finally {
              synchronized (lock) {
                // This block can only be entered once lock.wait() releases the monitor, so the
                // notify can't be lost; the exception write also happens before that release, so
                // the read below sees it.
                lock.notify();
              }
            }
          }
        });
        lock.wait();
      }
    } catch (InterruptedException e) {
      // Interruption is rethrown unchecked; the queued event may still be delivered afterwards.
      throw new RuntimeException(e);
    }

    Exception exception = exHolder.getValue();
    if (exception != null) {
      throw new RuntimeException(exception);
    }
  }

  public static void postEventAsync(Object event) {
    postEventAsync(event, null);
  }

  public static void postEventAsync(Object event, Runnable then) {
    EventBus eventBus = CoreManager.getInstance().getEventBus();
    postEventAsyncOnBus(eventBus, event, then);
  }

  public static void postEventAsyncOnBus(final EventBus eventBus, final Object event, final Runnable then) {
    // Always queued, even on the main thread, so the event is delivered after the current
    // main-thread work; the inner call then runs inline.
    postToMainThread(new Runnable() {
      @Override
      public void run() {
        postEventOnBus(eventBus, event, then);
      }
    });
  }

  public static boolean isMainThread() {
    // The main thread is the one owning the Handler's looper.
    return Thread.currentThread() == handler.getLooper().getThread();
  }

  public static void assertMainThread() {
    if (!isMainThread()) {
      throw new IllegalStateException("Method called from non-main thread");
    }
  }

  public static void assertNotMainThread() {
    if (isMainThread()) {
      throw new IllegalStateException("Method called from non-bg thread");
    }
  }
}
