/*
 * Rebuilds message with a sent_index column that defaults to 0, sets it to 0 for every copied row,
 * and indexes it alongside the chat_id and creation_time index. The copy names fourteen source
 * columns, so the old table needs those names in any order, and its extra columns are dropped.
 */
package com.sellerio.lib.data.c.j;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class MessageSentIndexMigration extends TableMigration {
    public MessageSentIndexMigration() {
        super("message");
    }

    @Override
    protected void copyData(SQLiteDatabase db, String oldTableName) throws SQLException {
        // sent_index is written as the constant 0 rather than left to the column default. Every
        // old message therefore starts at 0, whatever default the table declares.
        db.execSQL("INSERT INTO message" +
                " (_id, delivery_id, chat_id, author_id, type, data, creation_time, last_changed_time, status," +
                " read_status, sent_time, destruction_timeout, not_read_guids, not_delivered_guids, sent_index)" +
                " SELECT _id, delivery_id, chat_id, author_id, type, data, creation_time, last_changed_time, status," +
                " read_status, sent_time, destruction_timeout, not_read_guids, not_delivered_guids, 0 AS sent_index" +
                " FROM " + oldTableName);
    }

    @Override
    protected void createTable(SQLiteDatabase db) throws SQLException {
        new TableBuilder
                .Builder("message")
                .primaryKey("_id", true)
                .textColumn("delivery_id", true)
                .integerColumn("chat_id", true)
                .integerColumn("author_id", false)
                .textColumn("type", false)
                .textColumn("data", true)
                .integerColumn("creation_time", false)
                .integerColumn("last_changed_time", false)
                .textColumn("status", false)
                .integerColumn("sent_time", true)
                .integerDefaultColumn("destruction_timeout", 0)
                .textColumn("read_status", false)
                .textColumn("not_read_guids", true)
                .textColumn("not_delivered_guids", true)
                .integerDefaultColumn("sent_index", 0)
                .unique(new String[]{"delivery_id"})
                .build().create(db);
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) throws SQLException {
        new Index("message", "chat_id", "creation_time").create(db);
        // This separate index serves lookups by sent_index alone, which the composite index cannot
        // help with because chat_id leads it.
        new Index("message", "sent_index").create(db);
    }
}
