package com.sellerio.lib.util;

/**
 * Runs {@link #execute()} on the main thread after a delay; scheduling again replaces a pending run
 */
public abstract class DelayedTask {
  private boolean pending = false;

  public final Runnable runnable = new Runnable() {
    @Override
    public void run() {
      // Cleared before execute(), so execute() may schedule again.
      pending = false;
      execute();
    }
  };

  public boolean isPending() {
    return pending;
  }

  public void schedule(long delayMillis) {
    // Cancelling the pending run first means rescheduling restarts the delay rather than queuing a
    // second run.
    if (pending) {
      MainThread.removeFromMainThread(runnable);
    }
    pending = true;
    // A delay of zero or less posts for the next main-loop turn.
    if (delayMillis > 0) {
      MainThread.postToMainThreadDelayed(runnable, delayMillis);
    } else {
      MainThread.postToMainThread(runnable);
    }
  }

  public abstract void execute();
}
