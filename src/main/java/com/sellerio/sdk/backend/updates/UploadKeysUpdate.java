package com.sellerio.sdk.backend.updates;

/**
 * Triggered when server requests to upload set of new cryptographic keys.
 */
public class UploadKeysUpdate extends InfoMessageUpdate {
    /**
     * Carries no keys itself. It only signals that new keys should be uploaded.
     */
    public UploadKeysUpdate(String messageId) {
        super(messageId);
    }
}
