package com.sellerio.lib.packet.codec;

import com.sellerio.sdk.utils.Preconditions;

/**
 * Base for packets bound to a session. The content is required at construction.
 */
public abstract class SessionPacket {
    private final String content;

    public SessionPacket(String content) {
        this.content = Preconditions.checkNotNull(content);
    }

    public String getContent() {
        return content;
    }
}
