/*
 * Placeholder chat item that reports itself disabled and is visited through visitProgress.
 */
package com.sellerio.lib.activity.chat.item;

public class EmptyItem extends ChatItem {
    @Override
    public <T> T accept(ItemVisitor<T> visitor) {
        return visitor.visitProgress(this);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
