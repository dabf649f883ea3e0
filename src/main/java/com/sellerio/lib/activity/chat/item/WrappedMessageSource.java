/*
 * Serves one fixed message as a row's source; the id is read from that same message, so both
 * getters always agree.
 */
package com.sellerio.lib.activity.chat.item;

import com.sellerio.lib.data.model.Message;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

/**
 * A message already in memory.
 */
public class WrappedMessageSource implements MessageSource {
    private final Message message;

    public WrappedMessageSource(Message message) {
        this.message = checkNotNull(message);
    }

    @Override
    public long getMessageId() {
        return message.id;
    }

    @Override
    public Message getMessage() {
        return message;
    }
}
