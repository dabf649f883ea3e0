/*
 * Rebuilds the message table and copies fourteen named columns from the table named by
 * oldTableName. createTable lays out delivery, chat and author references, type and payload,
 * timing and status fields, a destruction_timeout that defaults to 0, and two guid lists.
 * createIndexes adds one composite index for reading a chat's messages.
 */
package com.sellerio.lib.data.c.g;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class MessageMigration extends TableMigration {
    public MessageMigration() {
        super("message");
    }

    @Override
    protected void copyData(SQLiteDatabase db, String oldTableName) throws SQLException {
        // Naming the columns on both sides maps values by name. The new table's different column
        // order (read_status after destruction_timeout) therefore does not matter, and any extra
        // old columns are dropped.
        db.execSQL("INSERT INTO message (_id, delivery_id, chat_id, author_id, type, data, creation_time, " +
                "last_changed_time, status, read_status, sent_time, destruction_timeout, not_read_guids, not_delivered_guids)" +
                " SELECT _id, delivery_id, chat_id, author_id, type, data, creation_time, last_changed_time, status, read_status, " +
                "sent_time, destruction_timeout, not_read_guids, not_delivered_guids" +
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
                .build().create(db);
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) throws SQLException {
        // The composite index leads with chat_id. It serves lookups by chat_id alone, as well as
        // lookups by chat_id with ordering or ranges on creation_time.
        new Index("message", "chat_id", "creation_time").create(db);
    }
}
