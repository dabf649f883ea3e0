/*
 * Recreates chat_member with a chat_key column and refills it from the table named by
 * newTableName. chat_key is not copied but looked up in the chat table, so chat must exist with
 * its key column when copyData runs.
 */
package com.sellerio.lib.data.db.chatmember;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class ChatMemberTableMigration extends TableMigration
{
    public ChatMemberTableMigration() {
        super("chat_member");
    }

    /**
     * The scalar subquery yields NULL when no chat row has the member's chat_id, so such a member
     * gets a null chat_key. For example, a member with chat_id 5 and a chat row with _id 5 and key
     * 'k' gets chat_key 'k'.
     */
    @Override
    protected void copyData(final SQLiteDatabase db, final String newTableName) throws SQLException {
        // chat_key is filled from the key of the member's chat
        db.execSQL("INSERT INTO chat_member (_id, guid, user_id, chat_id, last_sent_index, chat_key) SELECT _id, guid, user_id, chat_id, last_sent_index, (SELECT key FROM chat WHERE chat._id = chat_id) FROM "
                + newTableName);
    }

    @Override
    protected void createTable(final SQLiteDatabase db) throws SQLException {
        new TableBuilder.Builder("chat_member")
            .addIntegerColumn("_id")
            .addTextColumn("guid", false)
            .addLongColumn("user_id", false)
            .addLongColumn("chat_id", false)
            .addTextColumn("chat_key", false)
            .addLongColumn("last_sent_index", true)
            .addIndex(new String[] {"guid"})
            .build()
            .create(db);
    }

    /**
     * guid is indexed through the builder; chat_key and chat_id get separate single-column indexes
     * here.
     */
    @Override
    protected void createIndexes(final SQLiteDatabase db) throws SQLException {
        new Index("chat_member", "chat_key").create(db);
        new Index("chat_member", "chat_id").create(db);
    }
}
