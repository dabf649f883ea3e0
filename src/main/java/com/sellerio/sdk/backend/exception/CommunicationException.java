package com.sellerio.sdk.backend.exception;

/**
 * Exception that indicates that some error occurred during communication with the server.
 */
public class CommunicationException extends RequestException {
    public CommunicationException() {
        super();
    }

    /**
     * Raised when the exchange with the server fails, so unlike StatusException it carries no
     * server status.
     */
    public CommunicationException(Exception cause) {
        super(cause);
    }

    public CommunicationException(String message) {
        super(message);
    }
}
