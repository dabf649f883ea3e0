/*
 * Identifies a chat item by message id alone. equals and hashCode both use the wrapped
 * UnreadTracker's getMessageId, so keys over different trackers with the same id are equal and
 * hash alike.
 */
package com.sellerio.lib.activity.chat.item;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

public class ItemKey {
    private final UnreadTracker item;

    public ItemKey(final UnreadTracker item) {
        this.item = checkNotNull(item);
    }

    public UnreadTracker getItem() {
        return item;
    }

    @Override
    public boolean equals(final Object other) {
        return (this == other) || ((other instanceof ItemKey) && item.getMessageId() == ((ItemKey) other).getItem().getMessageId());
    }

    @Override
    public int hashCode() {
        return Long.valueOf(item.getMessageId()).hashCode();
    }
}
