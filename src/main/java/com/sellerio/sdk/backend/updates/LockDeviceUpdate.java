package com.sellerio.sdk.backend.updates;

/**
 * Triggered when device lock and unlock is performed on server's side.
 */
public class LockDeviceUpdate extends InfoMessageUpdate {
    /**
     * One update type covers both lock and unlock.
     */
    public LockDeviceUpdate(String messageId) {
        super(messageId);
    }
}
