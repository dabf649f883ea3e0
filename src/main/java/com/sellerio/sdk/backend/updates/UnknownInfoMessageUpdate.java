package com.sellerio.sdk.backend.updates;

/**
 * Created when SDK receives an info message it doesn't know how to handle.
 */
public class UnknownInfoMessageUpdate extends InfoMessageUpdate {
    /**
     * Keeps the message id so an unrecognised info message can still be referred to.
     */
    public UnknownInfoMessageUpdate(String messageId) {
        super(messageId);
    }
}
