package com.sellerio.lib.util.backoff;

/**
 * Implementations may keep state, so call nextDelay once per retry.
 */
@SuppressWarnings("WeakerAccess") // public API
public interface Backoff {
    /**
     * Returns the delay to wait before the next retry.
     */
    long nextDelay();
}
