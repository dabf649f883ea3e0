/*
 * Reports whether one user is online, as a user id and flag stored on top of the message id kept
 * by the base class.
 */
package com.sellerio.sdk.backend.updates;

import com.sellerio.sdk.utils.Preconditions;

/**
 * Indicates change of the online status of some user.
 */
public class OnlineStatusUpdate extends InfoMessageUpdate {
    private final String mUserId;
    private final boolean mIsOnline;

    public OnlineStatusUpdate(String messageId, String userId, boolean isOnline) {
        super(messageId);
        // The user id goes through checkNotEmpty rather than the checkNotNull used for the message
        // id.
        mUserId = Preconditions.checkNotEmpty(userId);
        mIsOnline = isOnline;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

}
