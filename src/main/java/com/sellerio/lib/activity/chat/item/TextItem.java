/*
 * Holds a message's text as a chat row; masking follows ChatItem's activated flag, which
 * UnreadTracker sets while the message is hidden.
 */
package com.sellerio.lib.activity.chat.item;

/**
 * Text row; masked while the message is hidden.
 */
public class TextItem extends ChatItem {
    private final String text;

    public TextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isMasked() {
        return isActivated();
    }

    @Override
    public <T> T accept(ItemVisitor<T> visitor) {
        return visitor.visitText(this);
    }
}
