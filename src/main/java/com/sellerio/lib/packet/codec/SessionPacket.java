package com.sellerio.lib.packet.codec;

import com.sellerio.sdk.utils.Preconditions;

/**
 * Base for packets bound to a session. The session id is required at construction.
 */
public abstract class SessionPacket {
    private final String sessionId;

    public SessionPacket(String sessionId) {
        this.sessionId = Preconditions.checkNotNull(sessionId);
    }

    public String getSessionId() {
        return sessionId;
    }
}
