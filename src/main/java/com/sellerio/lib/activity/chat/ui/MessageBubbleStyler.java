package com.sellerio.lib.activity.chat.ui;

import android.graphics.PorterDuff;
import android.view.ViewGroup;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.item.ActionItem;
import com.sellerio.lib.activity.chat.item.AudioItem;
import com.sellerio.lib.activity.chat.item.DataItem;
import com.sellerio.lib.activity.chat.item.EmptyItem;
import com.sellerio.lib.activity.chat.item.FileItem;
import com.sellerio.lib.activity.chat.item.ItemVisitor;
import com.sellerio.lib.activity.chat.item.TextItem;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.data.model.Message;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ViewUtils;

/**
 * Styles the row container by content type. Text, file and audio get a tinted bubble; data and
 * action items get no background. EmptyItem is not supported and throws.
 */
class MessageBubbleStyler implements ItemVisitor<Void> {
    private final ViewGroup container;
    private final Message message;
    private final ThemeColorizer colors;

    public MessageBubbleStyler(ViewGroup container, Message message, ThemeColorizer colors) {
        this.container = Preconditions.checkNotNull(container);
        this.message = Preconditions.checkNotNull(message);
        this.colors = Preconditions.checkNotNull(colors);
    }

    public Void visitUnread(DataItem item) {
        clearBackground();
        return null;
    }

    public Void visitAction(ActionItem item) {
        clearBackground();
        return null;
    }

    @Override
    public Void visitText(TextItem text_contentItem) {
        applyBubbleStyle();
        return null;
    }

    @Override
    public Void visitFile(FileItem fileContentItem) {
        applyBubbleStyle();
        return null;
    }

    @Override
    public Void visitAudio(AudioItem audioContentItem) {
        applyBubbleStyle();
        return null;
    }

    @Override
    public Void visitProgress(EmptyItem progress_contentItem) {
        throw new UnsupportedOperationException();
    }

    private void applyBubbleStyle() {
        boolean outgoing = message.isOwn();

        container.setBackgroundResource(outgoing ? R.drawable.sf__msg_bubble_out : R.drawable.sf__msg_bubble_in);
        // Outgoing bubbles take the secondary colour and incoming ones the primary. MULTIPLY tints
        // the bubble drawable with it.
        int color = outgoing ? colors.getSecondaryColor() : colors.getPrimaryColor();

        container.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void clearBackground() {
        ViewUtils.setBackgroundCompat(container, null);
        // A bubble background can bring its own padding. It is zeroed here so a reused container
        // shows none.
        container.setPadding(0, 0, 0, 0);
    }
}
