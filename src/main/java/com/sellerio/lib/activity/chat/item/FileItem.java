package com.sellerio.lib.activity.chat.item;

import com.sellerio.lib.message2.attachment.FileData;

import static com.sellerio.lib.util.Preconditions.checkNotNull;

/**
 * Chat row for a file attachment; the attachment is required.
 */
public class FileItem extends ChatItem {
    private final FileData attachment;

    public FileItem(final FileData attachment) {
        this.attachment = checkNotNull(attachment);
    }

    public FileData getAttachment() {
        return attachment;
    }

    @Override
    public <T> T accept(ItemVisitor<T> visitor) {
        return visitor.visitFile(this);
    }
}
