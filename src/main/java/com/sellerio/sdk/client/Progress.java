package com.sellerio.sdk.client;

/**
 * Returned by SelleRioClient.getMessagePrepareProgress and read through getProgress.
 */
public interface Progress {
    float getProgress();
}
