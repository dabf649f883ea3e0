/*
 * Rebuilds the message table through the TableMigration hooks. createTable declares fifteen
 * columns, with delivery_id unique and three integer columns defaulting to 0. copyData copies the
 * old rows by naming every column. createIndexes adds a chat_id plus creation_time index and a
 * sent_index index.
 */
package com.sellerio.lib.data.migration.message;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class MessageTableMigration extends TableMigration {

  public MessageTableMigration() {
    super("message");
  }

  @Override
  protected void copyData(SQLiteDatabase db, String oldTable) throws SQLException {
    // Both column lists are spelled out, so the copy does not depend on column order in the old
    // table; read_status comes before sent_time here but after it in createTable. The old table
    // must still have all fifteen columns.
    db.execSQL("INSERT INTO message (_id, delivery_id, chat_id, author_id, type, data, creation_time, last_changed_time, status, read_status, sent_time, destruction_timeout, sent_index, invisible, ciphertexts) SELECT _id, delivery_id, chat_id, author_id, type, data, creation_time, last_changed_time, status, read_status, sent_time, destruction_timeout, sent_index, invisible, ciphertexts FROM "
            + oldTable);
  }

  @Override
  protected void createTable(SQLiteDatabase db) throws SQLException {
    TableBuilder builder = new TableBuilder.Builder("message")
            .idColumn("_id", true)
            .textColumn("delivery_id", true)
            .integerColumn("chat_id", true)
            .integerColumn("author_id", false)
            .textColumn("type", false)
            .textColumn("data", true)
            .integerColumn("creation_time", false)
            .integerColumn("last_changed_time", false)
            .textColumn("status", true)
            .integerColumn("sent_time", true)
            .integerColumnWithDefault("destruction_timeout", 0)
            .textColumn("read_status", true)
            .integerColumnWithDefault("sent_index", 0)
            .integerColumnWithDefault("invisible", 0)
            .textColumn("ciphertexts", true)
            .uniqueColumns(new String[] { "delivery_id" })
            .build();
    builder.create(db);
  }

  @Override
  protected void createIndexes(SQLiteDatabase db) throws SQLException {
    // The composite index has chat_id first, so it serves lookups by chat alone as well as by chat
    // ordered by creation_time.
    new Index(
            "message",
            "chat_id",
            "creation_time").create(db);
    new Index("message", "sent_index").create(db);
  }
}
