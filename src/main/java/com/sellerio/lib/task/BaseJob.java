/*
 * Base for jobs whose runs end in a single reported completion. setCallback moves the job to
 * STARTED and calls execute on the calling thread. Exactly one of complete or cancel then ends the
 * run, because both act only from STARTED. So callback.onResult fires at most once per start, and
 * never after cancel. Retry delays come from a backoff object shared by every run of the job.
 */
package com.sellerio.lib.task;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.util.ConcurrentIntKeyedStore;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.backoff.Backoff;
import com.sellerio.lib.util.backoff.ExponentialBackoff;

abstract class BaseJob extends ConcurrentIntKeyedStore implements Job {

  private enum State { STARTED, COMPLETED, CANCELLED }

  /**
   * null means never started; once the state is CANCELLED, it is final.
   */
  private volatile State state = null;

  private final Backoff backoff = new ExponentialBackoff(500L, 30000L);

  private Callback callback;

  public BaseJob() {
  }

  @Override public final void setCallback(Callback callback) {
    // A job that is STARTED or CANCELLED ignores the call; execute does not run and the new
    // callback is dropped.
    if (tryStart(callback)) {
      execute();
    }
  }

  private synchronized boolean tryStart(Callback callback) {
    // A completed job may start again, which is how JobRunner reruns it on retry; a cancelled job
    // cannot.
    if (state == null || state == State.COMPLETED) {
      state = State.STARTED;
      this.callback = Preconditions.checkNotNull(callback);
      return true;
    }

    return false;
  }

  @Override public final synchronized void cancel() {
    if (state == State.STARTED) {
      state = State.CANCELLED;
      // On cancel, the callback is not invoked, so a runner waiting for onResult hears nothing
      // from this path.
      onCancel();
      onComplete();
    }
  }

  protected final void completeWithRetry(boolean retry) {
    // Each retry takes the backoff's next delay; a completion without retry reports a delay of 0.
    complete(retry, retry ? backoff.nextDelay() : 0L);
  }

  protected final void completeSafely() {
    complete(false, 0L);
  }

  protected final void completeImmediately(boolean retry) {
    complete(retry, 0L);
  }

  private synchronized void complete(boolean retry, long delayMillis) {
    if (state == State.STARTED) {
      state = State.COMPLETED;
      onComplete();
      callback.onResult(retry, delayMillis);
    }
  }

  /**
   * Completion is handed to the core executor so it happens off the calling thread; the lock
   * covers only the submission, not the later completion.
   */
  protected final synchronized void postComplete(final boolean retry) {
    CoreManager coreManager = CoreManager.getInstance();
    coreManager.getExecutor().execute(new Runnable() {
      @Override public void run() {
        completeWithRetry(retry);
      }
    });
  }

  protected final synchronized void scheduleComplete(final boolean retry) {
    CoreManager coreManager = CoreManager.getInstance();
    coreManager.getExecutor().execute(new Runnable() {
      @Override public void run() {
        // Unlike postComplete, a retry here reports a delay of 0, so the runner reruns at once
        // instead of waiting.
        completeImmediately(retry);
      }
    });
  }

  protected void onComplete() {
  }
  protected void onCancel() {
  }

  protected boolean isCancelled() {
    // Reads the volatile state without taking the job's lock.
    return state == State.CANCELLED;
  }

  protected abstract void execute();
}
