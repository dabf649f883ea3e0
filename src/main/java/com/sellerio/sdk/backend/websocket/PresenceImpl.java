/*
 * Interprets a last-seen value where zero means online and a positive value is the last-seen time;
 * equality and hashing use these two derived results, so an instance equals any Presence that
 * reports the same pair.
 */
package com.sellerio.sdk.backend.websocket;

import com.sellerio.sdk.backend.Presence;
import com.sellerio.sdk.utils.ObjectUtils;

public class PresenceImpl implements Presence {
    private final long lastSeen;

    public PresenceImpl(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    @Override
    public boolean isOnline() {
        return this.lastSeen == 0;
    }

    @Override
    public Long getLastSeenTimestamp() {
        // A negative value is neither online nor timestamped: isOnline is false and this returns
        // null. For example, 0 gives online with null, and 1500 gives offline with 1500.
        return this.lastSeen > 0 ? Long.valueOf(this.lastSeen) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Presence) {
            Presence p = (Presence) o;
            return p.isOnline() == this.isOnline()
                    && ObjectUtils.equals(p.getLastSeenTimestamp(), this.getLastSeenTimestamp());
        }
        return false;
    }

    @Override
    public int hashCode() {
        Long timestamp = this.getLastSeenTimestamp();
        int result = this.isOnline() ? 1 : 0;
        return 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
    }
}
