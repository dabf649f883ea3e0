package com.sellerio.sdk.backend.updates;

/**
 * Marks all types of responses that can arrive from the backend service.
 */
public interface Update {
}
