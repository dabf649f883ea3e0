package com.sellerio.sdk.backend.updates;

/**
 * Triggered when device erase is initiated.
 */
public class EraseDeviceUpdate extends InfoMessageUpdate {
    /**
     * Carries only the id of the info message that started the erase.
     */
    public EraseDeviceUpdate(String messageId) {
        super(messageId);
    }
}
