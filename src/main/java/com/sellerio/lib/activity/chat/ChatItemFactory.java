/*
 * Builds UnreadTracker items that share one unread source and one message buffer and differ only
 * in where the message data comes from: a cursor row paired with an unread count, a single Message
 * wrapped as a source, or an existing snapshot. The constructor checks both shared dependencies
 * for null once. After that, each factory method only pairs them with the source for one item.
 */
package com.sellerio.lib.activity.chat;

import android.database.Cursor;

import com.sellerio.lib.activity.chat.item.CursorMessage;
import com.sellerio.lib.activity.chat.item.UnreadTracker;
import com.sellerio.lib.activity.chat.item.WrappedMessageSource;
import com.sellerio.lib.data.model.Message;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Creates chat items from a cursor row, a message or a snapshot.
 */
public class ChatItemFactory {

    private final UnreadTracker.Source unreadSource;
    private final MessageBuffer messageBuffer;

    public ChatItemFactory(UnreadTracker.Source unreadSource,
                             MessageBuffer messageBuffer) {
        this.unreadSource = Preconditions.checkNotNull(unreadSource);
        this.messageBuffer = Preconditions.checkNotNull(messageBuffer);
    }

    public UnreadTracker createFromCursor(Cursor cursor, int unreadMessageCount) {
        // The unread count is bundled into the cursor-backed source, not handed to the tracker
        // separately.
        CursorMessage cursorMessageSource = new CursorMessage(cursor, unreadMessageCount);
        return new UnreadTracker(unreadSource, messageBuffer, cursorMessageSource);
    }

    public UnreadTracker createFromEntry(Message entry) {
        WrappedMessageSource messageSource = new WrappedMessageSource(entry);
        return new UnreadTracker(unreadSource, messageBuffer, messageSource);
    }

    public UnreadTracker createFromNode(UnreadTracker.Snapshot snapshot) {
        return new UnreadTracker(unreadSource, messageBuffer, snapshot);
    }

}
