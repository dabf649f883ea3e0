/*
 * Lazily reads the Message at one row of a cursor that others may share. Each uncached read moves
 * the cursor to that row first. getMessageId reads only the id until getMessage has parsed and
 * cached the full Message, after which both use the cache, so callers must not rely on the
 * cursor's position.
 */
package com.sellerio.lib.activity.chat.item;

import android.database.Cursor;

import com.sellerio.lib.data.model.Message;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

public class CursorMessage implements MessageSource {
    private final Cursor cursor;
    private final int position;

    public CursorMessage(final Cursor cursor, final int position) {
        this.cursor = checkNotNull(cursor);
        this.position = position;
    }

    @Override
    public long getMessageId() {
        if (cached != null) {
            return cached.id;
        } else {
            cursor.moveToPosition(position);
            return Message.readId(cursor);
        }
    }

    private Message cached;

    @Override
    public Message getMessage() {
        if (cached == null) {
            cursor.moveToPosition(position);
            cached = Message.fromCursor(cursor);
            checkNotNull(cached);
        }
        return cached;
    }
}
