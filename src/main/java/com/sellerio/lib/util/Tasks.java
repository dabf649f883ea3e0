/*
 * Runs a Callable on a caller-supplied executor and exposes its outcome as a bolts Task.
 * runCallable completes the task on the executor's thread. runCallableOnMain hands the outcome to
 * MainThreadTaskSource, which completes the task on the main thread.
 */
package com.sellerio.lib.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class Tasks {
  public static <TResult> bolts.Task<TResult> runCallable(Executor executor, final Callable<TResult> callable) {
    final bolts.Task<TResult>.TaskCompletionSource completer = bolts.Task.create();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        TResult result = null;
        Exception error = null;
        try {
          // Any Exception from call() is printed and becomes the task's error; a null return
          // counts as a successful null result.
          result = callable.call();
        } catch (Exception e) {
          error = e;
          e.printStackTrace();
        }
        if (error != null) {
          completer.setError(error);
        } else {
          completer.setResult(result);
        }
      }
    });
    return completer.getTask();
  }

  public static <TResult> bolts.Task<TResult> runCallableOnMain(Executor executor, final Callable<TResult> callable) {
    final MainThreadTaskSource<TResult> taskSource = MainThreadTaskSource.create();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        TResult result = null;
        Exception error = null;
        try {
          result = callable.call();
        } catch (Exception e) {
          error = e;
          e.printStackTrace();
        }
        if (error != null) {
          taskSource.setException(error);
        } else {
          // Completion is dispatched to the main thread, so the task may still be incomplete when
          // this runnable ends.
          taskSource.setResult(result);
        }
      }
    });
    return taskSource.getTask();
  }
}
