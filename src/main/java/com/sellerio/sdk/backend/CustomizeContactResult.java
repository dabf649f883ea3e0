/*
 * Outcome of customizing one contact: Error, Updated or NotFound, none carrying data.
 */
package com.sellerio.sdk.backend;

public interface CustomizeContactResult {

    public interface Error extends CustomizeContactResult {
    }

    public interface Updated extends CustomizeContactResult {
    }

    public interface NotFound extends CustomizeContactResult {
    }
}
