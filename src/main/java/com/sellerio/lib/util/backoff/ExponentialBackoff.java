package com.sellerio.lib.util.backoff;

import com.sellerio.sdk.utils.Preconditions;

/**
 * Standard exponential backoff algorithm where each
 * subsequent delay is double the length of the last.
 */
@SuppressWarnings("WeakerAccess") // public API
public class ExponentialBackoff implements Backoff {
    private long currentDelay;
    private final long maxDelay;

    public ExponentialBackoff(long initialDelay, long maxDelay) {
        Preconditions.checkArgument(initialDelay >= 0);
        Preconditions.checkArgument(maxDelay >= initialDelay);

        this.currentDelay = initialDelay;
        this.maxDelay = maxDelay;
    }

    @Override
    public long nextDelay() {
        long delay = currentDelay;
        // Doubles up to the cap. For example, initial 100 and max 500 give 100, 200, 400, 500,
        // 500. An initial delay of 0 stays 0.
        currentDelay = Math.min(currentDelay * 2, maxDelay);
        return delay;
    }
}
