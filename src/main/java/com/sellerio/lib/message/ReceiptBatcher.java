/*
 * Collects ids and hands them to the listener as one set once no new id has arrived for
 * delayMillis. Each track call cancels the pending flush and reposts it. The flush runs on the
 * main thread, or inline on the caller's thread when the delay is zero.
 */
package com.sellerio.lib.message;

import android.annotation.SuppressLint;

import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;

import java.util.HashSet;
import java.util.Set;

public class ReceiptBatcher {
    private BatchListener listener;

    public void setListener(BatchListener listener) {
        this.listener = listener;
    }

    @SuppressLint("UseSparseArrays")
    private final Set<Long> pendingIds = new HashSet<>();
    private final Object lock = new Object();

    private int delayMillis = 100;

    public ReceiptBatcher() { }

    public void setDelayMillis(int delayMillis) {
        Preconditions.checkArgument(delayMillis >= 0);
        this.delayMillis = delayMillis;
    }

    public void track(long id) {
        synchronized (lock) {
            int trackedCount = pendingIds.size();
            if (trackedCount > 0) {
                MainThread.removeFromMainThread(flushTask);
            }
            // Duplicate ids collapse in the set. Example with the default 100 ms: id 1 at 0 ms and
            // id 2 at 50 ms flush together as {1, 2} near 150 ms.
            pendingIds.add(id);
        }

        if (delayMillis > 0) {
            MainThread.postToMainThreadDelayed(flushTask, delayMillis);
        } else {
            flushTask.run();
        }
    }

    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            // The listener gets a copy, and the set is cleared even without a listener, so ids
            // tracked while none is set are dropped.
            synchronized (lock) {
                if (listener != null) {
                    Set<Long> copy = new HashSet<>(pendingIds);
                    listener.onBatchReady(copy);
                }
                pendingIds.clear();
            }
        }
    };


    public boolean isTracked(long id) {
        synchronized (lock) {
            return pendingIds.contains(id);
        }
    }


    public interface BatchListener {
        void onBatchReady(Set<Long> messageIds);
    }
}
