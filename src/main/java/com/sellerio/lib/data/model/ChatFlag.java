package com.sellerio.lib.data.model;

import com.sellerio.sdk.utils.ObjectUtils;

public class ChatFlag {

    private final boolean enabled;
    private final Long chatId;

    public ChatFlag(boolean enabled, Long chatId) {
        this.enabled = enabled;
        this.chatId = chatId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Long getChatId() {
        return chatId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        else if (o instanceof ChatFlag) {
            ChatFlag flag = (ChatFlag) o;
            // Equal only when both the enabled state and the chat id match. The chat id may be
            // null and is compared through ObjectUtils.equals.
            return     flag.isEnabled() == enabled
                    && ObjectUtils.equals(flag.getChatId(), chatId);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = enabled ? 1 : 0;
        result = 31 * result + (chatId != null ? chatId.hashCode() : 0);
        return result;
    }

}
