/*
 * Rebuilds the chat_member table through the TableMigration hooks. createTable defines seven
 * columns and a uniqueness rule on the chat_key and guid pair. copyData moves the old rows over,
 * and createIndexes adds lookups by chat_key and by chat_id. TableMigration decides the order in
 * which these hooks run.
 */
package com.sellerio.lib.data.migration.chatmember;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class ChatMemberTableMigration extends TableMigration {

  public ChatMemberTableMigration() {
    super("chat_member");
  }

  @Override
  protected void copyData(SQLiteDatabase db, String oldTable) throws SQLException {
    // SELECT * copies columns by position, so the old table must have the same seven columns in
    // the order createTable declares them; otherwise values land in the wrong columns.
    db.execSQL("INSERT INTO chat_member SELECT * FROM " + oldTable);
  }

  @Override
  protected void createTable(SQLiteDatabase db) throws SQLException {
    TableBuilder builder = new TableBuilder.Builder("chat_member")
            .idColumn("_id", true)
            .textColumn("guid", false)
            .integerColumn("user_id", false)
            .integerColumn("chat_id", false)
            .textColumn("chat_key", false)
            .integerColumn("last_sent_index", true)
            .integerColumn("target_sent_index", true)
            .uniqueColumns(new String[] { "chat_key", "guid" })
            .build();
    builder.create(db);
  }

  @Override
  protected void createIndexes(SQLiteDatabase db) throws SQLException {
    new Index("chat_member", "chat_key").create(db);
    new Index("chat_member", "chat_id").create(db);
  }
}
