package com.sellerio.lib.activity.chat.item;

/**
 * One method per kind of chat row content.
 */
public interface ItemVisitor<T> {
    T visitText(TextItem item);

    T visitUnread(DataItem item);

    T visitAction(ActionItem item);

    T visitFile(FileItem item);

    T visitAudio(AudioItem item);

    T visitProgress(EmptyItem item);
}
