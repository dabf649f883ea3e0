package com.sellerio.lib.activity.chat.item;

import com.sellerio.lib.data.model.Message;

/**
 * Where a row's message comes from.
 */
public interface MessageSource {
    long getMessageId();

    Message getMessage();
}
