package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Message;

/**
 * Adds nothing to MessageBase; only its type sets it apart.
 */
public class PresenceRequest extends MessageBase {
    public PresenceRequest(Message message) {
        super(message);
    }
}
