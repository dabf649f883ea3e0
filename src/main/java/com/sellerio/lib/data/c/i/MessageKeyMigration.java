/*
 * Rebuilds message with the same fourteen columns plus a unique rule on delivery_id. It copies the
 * old rows by position and re-creates the chat_id and creation_time index.
 */
package com.sellerio.lib.data.c.i;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class MessageKeyMigration extends TableMigration {
    public MessageKeyMigration() {
        super("message");
    }

    @Override
    protected void copyData(SQLiteDatabase db, String oldTableName) throws SQLException {
        // SELECT * with no column list fills the new table's columns in declared order. The old
        // table must therefore hold these fourteen columns in exactly this order, with read_status
        // after destruction_timeout.
        db.execSQL("INSERT INTO message SELECT * FROM " + oldTableName);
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
                .unique(new String[]{"delivery_id"})
                .build().create(db);
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) throws SQLException {
        new Index("message", "chat_id", "creation_time").create(db);
    }
}
