/*
 * Holds one favorite-chat row: the chat it points to, the last message id, and an unread counter
 * with the id of the first unread message. Like the other keyed rows, it writes fields through
 * putField and reads them back positionally in fromCursor, so COLUMNS, putField and fromCursor
 * must stay in step.
 */
package com.sellerio.lib.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellerio.lib.data.base.IdTableSpec;
import com.sellerio.lib.data.base.KeyedValuesBuilder;
import com.sellerio.lib.data.base.TableSchema;
import com.sellerio.sdk.utils.CursorUtils;

public class FavoriteChat extends KeyedValuesBuilder {

    public long id, chatId;

    /**
     * Nullable message ids; null is stored as NULL and read back as null.
     */
    public Long lastMsgId;
    public int newMsgCount;
    public Long firstNewMsgId;

    public static final String[] COLUMNS = new String[] {
            "_id",                      // ^^ id
            "chat_id",
            "last_msg_id",
            "new_msg_count",
            "first_new_msg_id"
    };
    
    public static final IdTableSpec TABLE = new IdTableSpec() {

        @Override
        public String getTableName() {
            return "favorite_chat";
        }

        @Override
        public String getIdColumn() {
            return "_id";
        }

        public String[] getColumns() {
            return COLUMNS;
        }
    };
    
    @Override
    protected TableSchema getSchema() {
        return getRowSchema();
    }
    
    @Override
    public long getRowId() {
        return id;
    }

    @Override
    public void setRowId(long id) {
        this.id = id;
    }

    @Override
    protected IdTableSpec getRowSchema() {
        return TABLE;
    }

    @Override
    protected void putField(ContentValues values, String column) {
        // Covers every column of COLUMNS except _id; any other name throws.
        switch(column) {
            case "chat_id":
                values.put(column, chatId);
                break;
            case "last_msg_id":
                values.put(column, lastMsgId);
                break;
            case "new_msg_count":
                values.put(column, newMsgCount);
                break;
            case "first_new_msg_id":
                values.put(column, firstNewMsgId);
                break;
            default:
                throw new IllegalArgumentException("unsupported column: " + column);
        }
    }
    
    public static FavoriteChat fromCursor(Cursor cursor) { return fromCursor(cursor, 0); }

    /**
     * Reads 5 columns from start in COLUMNS order; for example, start 3 reads columns 3 to 7.
     * Returns null for an invalid cursor or for a null _id at start.
     */
    public static FavoriteChat fromCursor(Cursor cursor, int start)
    {
        FavoriteChat chatMember = null;
        if (CursorUtils.isValid(cursor) && !cursor.isNull(start)) {
            chatMember = new FavoriteChat();
            int i = start;
            chatMember.id = cursor.getLong(i++);
            chatMember.chatId = cursor.getLong(i++);
            chatMember.lastMsgId = CursorUtils.getLongOrNull(cursor, i++);
            // new_msg_count is read with plain getInt into a primitive, not with a null-aware
            // helper as the message ids are.
            chatMember.newMsgCount = cursor.getInt(i++);
            chatMember.firstNewMsgId = CursorUtils.getLongOrNull(cursor, i++);
        }
        return chatMember;
    }
}
