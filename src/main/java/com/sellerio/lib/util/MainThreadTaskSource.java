package com.sellerio.lib.util;

/**
 * Wrapper around a task completion source that delivers the first result or exception
 * on the main thread.
 */
public class MainThreadTaskSource<TResult> {
  private boolean completed = false;
  private final bolts.Task<TResult>.TaskCompletionSource taskSource;

  private MainThreadTaskSource(bolts.Task<TResult>.TaskCompletionSource taskSource) {
    this.taskSource = com.sellerio.sdk.utils.Preconditions.checkNotNull(taskSource);
  }

  public static <TResult> MainThreadTaskSource<TResult> create() {
    bolts.Task<TResult>.TaskCompletionSource taskSource = bolts.Task.create();
    return new MainThreadTaskSource<TResult>(taskSource);
  }

  /** Prevent multiple calls of result/exception */
  private synchronized void dispatchOnce(final Runnable runnable) {
    if (!completed) {
      completed = true;
      // Runs inline when already on the main thread; otherwise it's posted and completes later.
      MainThread.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          // Skip if the task has already been completed
          boolean taskComplete = taskSource.getTask().isCompleted();
          if (!taskComplete) {
            runnable.run();
          }
        }
      });
    }
  }

  public void setResult(final TResult result) {
    dispatchOnce(new Runnable() {
      @Override
      public void run() {
        taskSource.setResult(result);
      }
    });
  }

  public void setException(final Exception exception) {
    dispatchOnce(new Runnable() {
      @Override
      public void run() {
        taskSource.setError(exception);
      }
    });
  }

  public bolts.Task<TResult> getTask() {
    return taskSource.getTask();
  }
}
