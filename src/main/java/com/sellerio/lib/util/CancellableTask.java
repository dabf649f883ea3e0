package com.sellerio.lib.util;

import bolts.Task;

/**
 * A running task that its owner can cancel.
 */
public interface CancellableTask<T> {

    Task<T> getTask();

    boolean isCancelled();

    void cancel();
}
