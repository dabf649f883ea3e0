/*
 * Runs a Callable on a given Executor and exposes its outcome as a bolts Task that is completed on
 * the UI thread.
 */
package com.sellerio.sdk.utils;

import bolts.Task;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class TaskUtils {

    public static <TResult> Task<TResult> executeUiThread(Executor ex, final Callable<TResult> callable) {
        final UIThreadCompletionSource<TResult> cs = UIThreadCompletionSource.create();
        ex.execute(new Runnable() {
            @Override
            public void run() {
                // An exception from the callable fails the task; otherwise its result, even a null
                // one, completes it. Either way UIThreadCompletionSource delivers the outcome on
                // the main thread.
                TResult result = null;
                Exception err = null;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    err = e;
                }
                if (err != null) {
                    cs.setError(err);
                }
                else {
                    cs.setResult(result);
                }
            }
        });
        return cs.getTask();
    }
}
