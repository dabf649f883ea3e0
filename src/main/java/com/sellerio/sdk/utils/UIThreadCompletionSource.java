package com.sellerio.sdk.utils;

import a.d_2;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

/**
 * Completes its task on the main thread, at most once.
 */
public class UIThreadCompletionSource<TResult> {
    private final d_2<TResult>.a_2 mCs;
    private boolean mIsCompleted = false;

    private UIThreadCompletionSource(d_2<TResult>.a_2 cs) {
        mCs = checkNotNull(cs);
    }

    public static <TResult> UIThreadCompletionSource<TResult> create() {
        d_2.a_2 cs = d_2.a();
        return new UIThreadCompletionSource<>(cs);
    }

    private synchronized void complete(final Runnable action) {
        // The flag is set under the lock before any main-thread work. Only the first of setResult,
        // setError or setCanceled takes effect, even if it has not run yet.
        if (!mIsCompleted) { // avoid complete multiple times
            mIsCompleted = true;
            UiThread.run(new Runnable() {
                @Override
                public void run() {
                    // The action runs only if mCs.a().b() is false at the time it runs.
                    if (!mCs.a().b()) {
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
                mCs.b(result);
            }
        });
    }

    public void setError(final Exception error) {
        complete(new Runnable() {
            @Override
            public void run() {
                mCs.b(error);
            }
        });
    }

    public void setCanceled() {
        complete(new Runnable() {
            @Override
            public void run() {
                mCs.c();
            }
        });
    }

    public d_2<TResult> getTask() {
        return mCs.a();
    }
}
