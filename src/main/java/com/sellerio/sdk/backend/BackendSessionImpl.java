/*
 * Holds the session's own guid, checked with checkNotNull at construction and fixed after that.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.utils.Preconditions;

public class BackendSessionImpl implements BackendSession {

    private final String selfGuid;

    public BackendSessionImpl(String selfGuid) {
        this.selfGuid = Preconditions.checkNotNull(selfGuid);
    }

    @Override
    public String getSelfGuid() {
        return selfGuid;
    }
}
