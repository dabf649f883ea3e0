package com.sellerio.sdk.backend.exception;

/**
 * Base class that can be used for exceptions that relate to service responses.
 */
public class RequestException extends Exception {

    public RequestException() {
        super();
    }

    /**
     * Common base for CommunicationException and StatusException, so one catch handles both kinds
     * of failure.
     */
    public RequestException(Exception cause) {
        super(cause);
    }

    public RequestException(String message) {
        super(message);
    }
}
