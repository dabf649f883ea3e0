/*
 * Chat item wrapping one non-null media attachment of type TData; accept sends it to the visitor's
 * visitUnread.
 */
package com.sellerio.lib.activity.chat.item;

import com.sellerio.lib.message2.MediaAttachment;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

public class DataItem<TData extends MediaAttachment> extends ChatItem {
    private final TData data;

    public DataItem(final TData data) {
        this.data = checkNotNull(data);
    }

    @Override
    public <T> T accept(ItemVisitor<T> visitor) {
        return visitor.visitUnread(this);
    }

    public TData getData() {
        return data;
    }
}
