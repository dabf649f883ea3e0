/*
 * Keeps a thread-safe set of distinct listeners and calls an action on each. Every method locks
 * the set, so dispatch runs all callbacks on the calling thread while holding that lock, bracketed
 * by beginBatch and endBatch on the DeferredList.
 */
package com.sellerio.lib.util;

/**
 * Manages adding and removing listeners.
 */
@SuppressWarnings("WeakerAccess") // public API
public class ListenerSet<TListener> {
    private final DeferredList<TListener> listeners;

    public ListenerSet() {
        listeners = new DeferredList<>();
    }

    public synchronized int size() {
        return listeners.size();
    }

    public synchronized void add(TListener listener) {
        // Adding a listener that is already present, or removing one that is absent, throws
        // IllegalArgumentException.
        if (listeners.contains(listener)) throw new IllegalArgumentException("listener already added");
        listeners.add(listener);
    }

    public synchronized void remove(TListener listener) {
        if (!listeners.contains(listener)) throw new IllegalArgumentException("listener not added");
        listeners.remove(listener);
    }

    public synchronized void dispatch(ListenerAction<TListener> action) {
        listeners.beginBatch();
        for (TListener listener: listeners) {
            action.perform(listener);
        }
        listeners.endBatch();
    }

    public interface ListenerAction<TListener> {
        void perform(TListener listener);
    }
}
