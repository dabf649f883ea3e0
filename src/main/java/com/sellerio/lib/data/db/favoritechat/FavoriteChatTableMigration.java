/*
 * Recreates favorite_chat with new_msg_count and first_new_msg_id columns and refills it from the
 * table named by newTableName.
 */
package com.sellerio.lib.data.db.favoritechat;

import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class FavoriteChatTableMigration extends TableMigration
{
    public FavoriteChatTableMigration() {
        super("favorite_chat");
    }

    /**
     * Only _id, chat_id and last_msg_id come from the source. Every copied row starts with
     * new_msg_count 0 and first_new_msg_id null, so the source needs neither column.
     */
    @Override
    protected void copyData(final SQLiteDatabase db, final String newTableName) throws SQLException {
        db.execSQL("INSERT INTO favorite_chat (_id, chat_id, last_msg_id, new_msg_count, first_new_msg_id) SELECT _id, chat_id, last_msg_id, 0, null FROM "
                + newTableName);
    }

    @Override
    protected void createTable(final SQLiteDatabase db) throws SQLException {
        new TableBuilder.Builder("favorite_chat")
            .addIntegerColumn("_id")
            .addLongColumn("chat_id", true)
            .addLongColumn("last_msg_id", true)
            .addIntegerColumn("new_msg_count", 0)
            .addLongColumn("first_new_msg_id", true)
            .addIndex(new String[] {"chat_id"})
            .build()
            .create(db);
    }

    /**
     * Adds nothing; the chat_id index comes from the builder.
     */
    @Override
    protected void createIndexes(final SQLiteDatabase db) throws SQLException {}
}
