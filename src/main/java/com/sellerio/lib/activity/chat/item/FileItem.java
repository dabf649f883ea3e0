/*
 * Chat item holding one non-null FileAttachment dispatched through visitFile. The single-type
 * import means this is the message2 type, not the same-named downloader in this package.
 */
package com.sellerio.lib.activity.chat.item;

import com.sellerio.lib.message2.FileAttachment;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

public class FileItem extends ChatItem {
    private final FileAttachment attachment;

    public FileItem(final FileAttachment attachment) {
        this.attachment = checkNotNull(attachment);
    }

    public FileAttachment getAttachment() {
        return attachment;
    }

    @Override
    public <T> T accept(ItemVisitor<T> visitor) {
        return visitor.visitFile(this);
    }
}
