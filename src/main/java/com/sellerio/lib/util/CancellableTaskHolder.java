package com.sellerio.lib.util;

import java.util.concurrent.atomic.AtomicBoolean;

import bolts.Task;

/**
 * Holds a running task; cancelling marks it cancelled, so its owner drops the result when it
 * arrives.
 */
public class CancellableTaskHolder<T> implements CancellableTask<T> {
    private final Task<T> task;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public CancellableTaskHolder(Task<T> task) {
        this.task = task;
    }

    @Override
    public Task<T> getTask() {
        return task;
    }

    @Override
    public boolean isCancelled() {
        return cancelled.get();
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }
}
