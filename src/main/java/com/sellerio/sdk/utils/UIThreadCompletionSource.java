/*
 * Wraps a bolts TaskCompletionSource so its task is completed at most once and always on the main
 * thread. The first call to setResult, setError or setCanceled wins, and later calls are ignored.
 */
package com.sellerio.sdk.utils;

import bolts.Task;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

public class UIThreadCompletionSource<TResult> {
    private final Task<TResult>.TaskCompletionSource mCs;
    private boolean mIsCompleted = false;

    private UIThreadCompletionSource(Task<TResult>.TaskCompletionSource cs) {
        mCs = checkNotNull(cs);
    }

    public static <TResult> UIThreadCompletionSource<TResult> create() {
        Task.TaskCompletionSource cs = Task.create();
        return new UIThreadCompletionSource<>(cs);
    }

    /**
     * Synchronized so that racing threads cannot both get past the flag. The flag is set before
     * the action runs, so a second call is dropped even while the first is still queued on the
     * main thread. UiThread.run executes the action inline when already on the main thread and
     * posts it otherwise.
     */
    private synchronized void complete(final Runnable action) {
        if (!mIsCompleted) { // avoid complete multiple times
            mIsCompleted = true;
            UiThread.run(new Runnable() {
                @Override
                public void run() {
                    if (!mCs.getTask().isCompleted()) {
                        action.run();
                    }
                }
            });
        }
    }

    public void setResult(final TResult result) {
        complete(new Runnable() {
            @Override
            public void run() {
                mCs.setResult(result);
            }
        });
    }

    public void setError(final Exception error) {
        complete(new Runnable() {
            @Override
            public void run() {
                mCs.setError(error);
            }
        });
    }

    public void setCanceled() {
        complete(new Runnable() {
            @Override
            public void run() {
                mCs.setCancelled();
            }
        });
    }

    public Task<TResult> getTask() {
        return mCs.getTask();
    }
}
