/*
 * Wraps a video attachment as a chat row, kept as the DataItem's data, and sends visitors to
 * visitAction.
 */
package com.sellerio.lib.activity.chat.item;

import com.sellerio.lib.message2.PhotoAttachment;

/**
 * Video row: opened or downloaded rather than shown.
 */
public class ActionItem extends DataItem<PhotoAttachment> {
    public ActionItem(PhotoAttachment attachment) {
        super(attachment);
    }

    public PhotoAttachment getAttachment() {
        return getData();
    }

    @Override
    public <T> T accept(ItemVisitor<T> visitor) {
        return visitor.visitAction(this);
    }
}
