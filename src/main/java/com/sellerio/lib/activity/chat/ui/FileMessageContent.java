/*
 * Pool entry that builds file message views, choosing the outgoing or incoming file layout from
 * the outgoing flag and wrapping each inflated view in a FileMessageViewHolder.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.view.View;

import com.sellerio.lib.R;

public class FileMessageContent extends ContentViewHolderPool {

    public FileMessageContent(Context context, String tag, boolean outgoing) {
        super(
                context, tag, outgoing, outgoing
                ? R.layout.sf__message_content_file_out
                : R.layout.sf__message_content_file_in
        );
    }

    @Override
    public boolean isOutgoing() {
        return super.isOutgoing();
    }

    @Override
    protected MessageContentViewHolder createViewHolder(View view) {
        return createFileViewHolder(view);
    }

    @Override
    public String getName() {
        return super.getName();
    }

    /**
     * Protected hook so a subclass can return its own holder type; createViewHolder always routes
     * through it.
     */
    protected FileMessageViewHolder createFileViewHolder(View view) {
        return new FileMessageViewHolder(view);
    }
}
