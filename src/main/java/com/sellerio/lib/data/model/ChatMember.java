/*
 * Models one member row of a chat, keyed by _id and compared for equality by guid. Rows are built
 * from ContentValues, cursors or fields, and putField turns them back into ContentValues for bulk
 * writes such as ChatMemberDao's member updates. The static helpers project a collection of
 * members into sets or into a guid index, so member lists can be compared.
 */
package com.sellerio.lib.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellerio.lib.data.base.IdTableSpec;
import com.sellerio.lib.data.base.KeyedValuesBuilder;
import com.sellerio.lib.data.base.TableSchema;
import com.sellerio.lib.util.Converter;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.sdk.utils.CursorUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatMember extends KeyedValuesBuilder {

    /**
     * fromCursor reads these positionally, so this order is the read order.
     */
    public static final String[] COLUMNS = new String[] {
            "_id",                      // ^^ id
            "guid",
            "user_id",
            "chat_id",
            "chat_key",
            "last_sent_index",
            "target_sent_index"
    };

    public static final IdTableSpec TABLE = new IdTableSpec() {

        @Override
        public String getTableName() {
            return "chat_member";
        }

        @Override
        public String getIdColumn() {
            return "_id";
        }

        public String[] getColumns() { return COLUMNS; }
    };

    public long id;
    public String guid;
    public long userId;
    public long chatId;
    public String chatKey;

    /**
     * Nullable; stored as NULL and read back as null when unset.
     */
    public Long lastSentIndex;
    public Long targetSentIndex;

    @Override
    protected TableSchema getSchema() {
        return getRowSchema();
    }

    /**
     * Requires a non-null guid. Equality and hashing use only guid, so rows with the same guid but
     * different chat keys compare equal.
     */
    @Override
    public int hashCode() {
        return guid.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChatMember && ((ChatMember)o).guid.equals(guid);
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
            case "guid":
                values.put(column, guid);
                break;
            case "user_id":
                values.put(column, userId);
                break;
            case "chat_id":
                values.put(column, chatId);
                break;
            case "chat_key":
                values.put(column, chatKey);
                break;
            case "last_sent_index":
                values.put(column, lastSentIndex);
                break;
            case "target_sent_index":
                values.put(column, targetSentIndex);
                break;
            default:
                throw new IllegalArgumentException("unsupported column: " + column);
        }
    }

    /**
     * Leaves id at 0. user_id and chat_id must be present, because unboxing a missing value into
     * the long fields throws NullPointerException; the other keys become null when absent.
     */
    public static ChatMember fromValues(ContentValues values) {
        ChatMember chatMember = new ChatMember();
        chatMember.guid = values.getAsString("guid");
        chatMember.userId = values.getAsLong("user_id");
        chatMember.chatId = values.getAsLong("chat_id");
        chatMember.chatKey = values.getAsString("chat_key");
        chatMember.lastSentIndex = values.getAsLong("last_sent_index");
        chatMember.targetSentIndex = values.getAsLong("target_sent_index");
        return chatMember;
    }

    /**
     * Produces one ContentValues per member, in list order, using the base class's toValues.
     */
    public static ContentValues[] toValuesArray(List<ChatMember> members) {
        ContentValues[] valuesArray = new ContentValues[members.size()];
        for(int i = 0; i != valuesArray.length; i++)
            valuesArray[i] = members.get(i).toValues();
        return valuesArray;
    }

    public static ChatMember fromCursor(Cursor cursor) { return fromCursor(cursor, 0); }

    /**
     * Reads 7 columns from start in COLUMNS order; for example, start 2 reads columns 2 to 8.
     * Returns null for an invalid cursor or for a null _id at start.
     */
    public static ChatMember fromCursor(Cursor cursor, int start)
    {
        ChatMember chatMember = null;
        if (CursorUtils.isValid(cursor) && !cursor.isNull(start)) {
            chatMember = new ChatMember();
            int i = start;
            chatMember.id = cursor.getLong(i++);
            chatMember.guid = cursor.getString(i++);
            // user_id and chat_id are read with plain getLong, unlike the nullable index columns
            // below, which use the null-aware helper.
            chatMember.userId = cursor.getLong(i++);
            chatMember.chatId = cursor.getLong(i++);
            chatMember.chatKey = cursor.getString(i++);
            chatMember.lastSentIndex = CursorUtils.getLongOrNull(cursor, i++);
            chatMember.targetSentIndex = CursorUtils.getLongOrNull(cursor, i++);
        }
        return chatMember;
    }

    /**
     * The set collapses duplicates, so members of several chats who share a user give that user id
     * once.
     */
    public static Set<Long> collectUserIds(Collection<ChatMember> members) {
        return CollectionUtils.mapToSet(members, new Converter<ChatMember, Long>() {
            @Override
            public Long convert(ChatMember chatMember) {
                return chatMember.userId;
            }
        });
    }

    public static Set<String> collectGuids(Collection<ChatMember> members) {
        return CollectionUtils.mapToSet(members, new Converter<ChatMember, String>() {
            @Override
            public String convert(ChatMember chatMember) {
                return chatMember.guid;
            }
        });
    }

    public static Set<Long> collectChatIds(Collection<ChatMember> members) {
        return CollectionUtils.mapToSet(members, new Converter<ChatMember, Long>() {
            @Override
            public Long convert(ChatMember chatMember) {
                return chatMember.chatId;
            }
        });
    }

    public static Map<String, ChatMember> indexByGuid(Collection<ChatMember> members) {
        return CollectionUtils.toMap(members, new CollectionUtils.IdentityKeyMapper<ChatMember, String>() {
            public String getKey(ChatMember chatMember) {
                return chatMember.guid;
            }
        });
    }
}
