/*
 * Online flag and a boxed last-seen timestamp that may be null.
 */
package com.sellerio.sdk.backend;

public interface Presence {

    boolean isOnline();

    Long getLastSeenTimestamp();
}
