/*
 * Wraps a request failure together with a required server status category, which callers read back
 * through getStatus.
 */
package com.sellerio.sdk.backend.exception;

import com.sellerio.sdk.utils.Preconditions;

/**
 * Indicates that request ended in an error status returned from the server.
 */
public class StatusException extends RequestException {
    private final Status mStatus;

    public StatusException(Status status) {
        this(status, null);
    }

    public StatusException(Status status, String message) {
        super(message);
        // A null status is rejected here, so getStatus never returns null; the message may still
        // be null, as the one-argument constructor passes it.
        mStatus = Preconditions.checkNotNull(status);
    }

    public Status getStatus() {
        return mStatus;
    }

    public enum Status {
        UNAUTHORIZED,
        NOT_PERMITTED,
        NOT_FOUND,
        CONFLICT,
        INTERNAL_SERVER_ERROR,
        OTHER
    }
}
