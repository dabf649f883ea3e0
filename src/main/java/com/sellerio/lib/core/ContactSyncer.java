package com.sellerio.lib.core;

import com.sellerio.sdk.backend.exception.RequestException;

/**
 * A contact-list sync that ServerCallTask runs as a job.
 */
public interface ContactSyncer {
    void sync() throws RequestException;
}
