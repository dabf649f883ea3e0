/*
 * Recreates the message table with an invisible column and refills it from the table named by
 * newTableName. copyData names fifteen source columns and sets invisible itself, so the source
 * needs no invisible column. createTable must have run first.
 */
package com.sellerio.lib.data.db.message;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class MessageTableMigration extends TableMigration
{
    public MessageTableMigration() {
        super("message");
    }

    @Override
    protected void copyData(final SQLiteDatabase db, final String newTableName) throws SQLException {
        // Both column lists are explicit, so their order may differ from the builder's; for
        // example, read_status comes after destruction_timeout there. Values pair by position
        // within the statement, and every copied row gets invisible 0.
        db.execSQL("INSERT INTO message (_id, delivery_id, chat_id, author_id, type, data, creation_time, last_changed_time, status, read_status, sent_time, destruction_timeout, not_read_guids, not_delivered_guids, sent_index, invisible) SELECT _id, delivery_id, chat_id, author_id, type, data, creation_time, last_changed_time, status, read_status, sent_time, destruction_timeout, not_read_guids, not_delivered_guids, sent_index, 0 AS invisible FROM "
                + newTableName);
    }

    @Override
    protected void createTable(final SQLiteDatabase db) throws SQLException {
        new TableBuilder.Builder("message")
            .addIntegerColumn("_id", true)
            .addTextColumn("delivery_id", true)
            .addLongColumn("chat_id", true)
            .addLongColumn("author_id", false)
            .addTextColumn("type", false)
            .addTextColumn("data", true)
            .addLongColumn("creation_time", false)
            .addLongColumn("last_changed_time", false)
            .addTextColumn("status", true)
            .addLongColumn("sent_time", true)
            .addIntegerColumn("destruction_timeout", 0)
            .addTextColumn("read_status", true)
            .addTextColumn("not_read_guids", true)
            .addTextColumn("not_delivered_guids", true)
            .addIntegerColumn("sent_index", 0)
            .addIntegerColumn("invisible", 0)
            .addIndex(new String[] {"delivery_id"})
            .build()
            .create(db);
    }

    @Override
    protected void createIndexes(final SQLiteDatabase db) throws SQLException {
        // The (chat_id, creation_time) index serves lookups by chat_id alone, or by chat_id with a
        // creation_time range or order. sent_index gets its own index, and delivery_id is indexed
        // through the builder.
        new Index("message", "chat_id", "creation_time").create(db);
        new Index("message", "sent_index").create(db);
    }
}
