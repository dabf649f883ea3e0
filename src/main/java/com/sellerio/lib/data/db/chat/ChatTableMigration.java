/*
 * Recreates the chat table from the builder schema and refills it from the table named by
 * newTableName. copyData names its nine columns on both sides, so the source must hold those
 * columns, and createTable must already have run so the insert has a target.
 */
package com.sellerio.lib.data.db.chat;

import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Rebuilds the chat table with the nine columns listed in copyData.
 */
public class ChatTableMigration extends TableMigration
{
    public ChatTableMigration() {
        super("chat");
    }

    @Override
    protected void copyData(final SQLiteDatabase db, final String newTableName) throws SQLException {
        // Values pair by position between the two lists, so any source column outside them is
        // dropped.
        db.execSQL("INSERT INTO chat (_id, key, user_id, group_id, history_duration, hide_messages, destruction_timeout, creation_time, otr_status) SELECT _id, key, user_id, group_id, history_duration, hide_messages, destruction_timeout, creation_time, otr_status FROM "
                + newTableName);
    }

    @Override
    protected void createTable(final SQLiteDatabase db) throws SQLException {
        new TableBuilder.Builder("chat")
            .addIntegerColumn("_id", true)
            .addTextColumn("key", true)
            .addLongColumn("user_id", true)
            .addLongColumn("group_id", true)
            .addLongColumn("history_duration", true)
            .addLongColumn("hide_messages", true)
            .addIntegerColumn("destruction_timeout", 0)
            .addLongColumn("creation_time", true)
            .addTextColumn("otr_status", true)
            .addIndex(new String[] {"key"})
            .addIndex(new String[] {"user_id"})
            .addIndex(new String[] {"group_id"})
            .build()
            .create(db);
    }

    /**
     * Adds nothing: the three indexes on key, user_id and group_id come from addIndex in
     * createTable.
     */
    @Override
    protected void createIndexes(final SQLiteDatabase db) throws SQLException {}
}
