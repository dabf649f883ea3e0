/*
 * Tells which device is typing in which chat; both ids are checked with checkNotEmpty on top of
 * the base message id and returned unchanged by the getters.
 */
package com.sellerio.sdk.backend.updates;

import com.sellerio.sdk.utils.Preconditions;

/**
 * Indicates that another user of the same chat has typed something.
 */
public class TypingUpdate extends InfoMessageUpdate {
    private final String mChatId;
    private final String mDeviceGuid;

    public TypingUpdate(String messageId, String chatId, String deviceGuid) {
        super(messageId);
        mChatId = Preconditions.checkNotEmpty(chatId);
        mDeviceGuid = Preconditions.checkNotEmpty(deviceGuid);
    }

    public String getChatId() {
        return mChatId;
    }

    public String getDeviceGuid() {
        return mDeviceGuid;
    }
}
