package com.sellerio.sdk.backend.updates;

import com.sellerio.sdk.utils.Preconditions;

/**
 * Triggered when the other side creates a session in order to communicate.
 */
public class SessionCreatedUpdate extends InfoMessageUpdate {
    private final String mDeviceGuid;
    private final byte[] mMyKey;
    private final byte[] mTheirKey;

    /**
     * deviceGuid must be non-empty. The key arrays must be non-null but may have length zero.
     */
    public SessionCreatedUpdate(String messageId, String deviceGuid,
                                byte[] myKey, byte[] theirKey) {
        super(messageId);
        mDeviceGuid = Preconditions.checkNotEmpty(deviceGuid);
        mMyKey = Preconditions.checkNotNull(myKey);
        mTheirKey = Preconditions.checkNotNull(theirKey);
    }

    public String getDeviceGuid() {
        return mDeviceGuid;
    }

    /** Key that was sent to them. */
    public byte[] getMyKey() {
        return mMyKey;
    }

    /** The key we must use to communicate with them. */
    public byte[] getTheirKey() {
        return mTheirKey;
    }

}
