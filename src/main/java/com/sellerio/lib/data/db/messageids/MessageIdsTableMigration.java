/*
 * Recreates the message table and fills not_read_ids and not_delivered_ids from not_read_guids and
 * not_delivered_guids, reformatting them on the way. The source must already hold invisible and
 * ciphertexts, since copyData reads both. The rest of the columns copy by name as they are.
 */
package com.sellerio.lib.data.db.messageids;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class MessageIdsTableMigration extends TableMigration
{
    public MessageIdsTableMigration() {
        super("message");
    }

    /**
     * Worked example: not_read_guids 'abc' becomes not_read_ids ';abc'. Both '' and NULL become ''
     * after IFNULL and end up as NULL. not_delivered_guids is handled the same way.
     */
    @Override
    protected void copyData(final SQLiteDatabase db, final String newTableName) throws SQLException {
        // non-empty guid lists get a leading ';' separator, empty ones become null
        db.execSQL("INSERT INTO message (_id, delivery_id, chat_id, author_id, type, data, creation_time, last_changed_time, status, read_status, sent_time, destruction_timeout, sent_index, invisible, ciphertexts, not_read_ids, not_delivered_ids) SELECT _id, delivery_id, chat_id, author_id, type, data, creation_time, last_changed_time, status, read_status, sent_time, destruction_timeout, sent_index, invisible, ciphertexts, CASE WHEN IFNULL(not_read_guids, '') = '' THEN null ELSE ';' || not_read_guids END, CASE WHEN IFNULL(not_delivered_guids, '') = '' THEN null ELSE ';' || not_delivered_guids END FROM "
                + newTableName);
    }

    /**
     * ciphertexts is declared last here, yet the insert names it before the ids columns; the
     * explicit lists in copyData make that order difference harmless.
     */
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
            .addTextColumn("not_read_ids", true)
            .addTextColumn("not_delivered_ids", true)
            .addIntegerColumn("sent_index", 0)
            .addIntegerColumn("invisible", 0)
            .addTextColumn("ciphertexts", true)
            .addIndex(new String[] {"delivery_id"})
            .build()
            .create(db);
    }

    /**
     * These two indexes plus the builder's delivery_id index give the same index set as
     * MessageTableMigration.
     */
    @Override
    protected void createIndexes(final SQLiteDatabase db) throws SQLException {
        new Index("message", "chat_id", "creation_time").create(db);
        new Index("message", "sent_index").create(db);
    }
}
