/*
 * Rebuilds chat_member with an extra last_sent_index integer column, copies the old rows by
 * position, and re-creates the chat_id and guid indexes.
 */
package com.sellerio.lib.data.c.j;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class ChatMemberMigration extends TableMigration {
    public ChatMemberMigration() {
        super("chat_member");
    }

    @Override
    protected void copyData(SQLiteDatabase db, String oldTableName) throws SQLException {
        // Without a column list, SQLite assigns the selected values to all five table columns in
        // declared order. The old table must supply five values per row, and the last one lands in
        // last_sent_index.
        db.execSQL("INSERT INTO chat_member SELECT *" +
                " FROM " + oldTableName);
    }

    @Override
    protected void createTable(SQLiteDatabase db) throws SQLException {
        new TableBuilder
                .Builder("chat_member")
                .primaryKey("_id")
                .integerColumn("chat_id", false)
                .integerColumn("user_id", false)
                .textColumn("guid", false)
                .integerColumn("last_sent_index", true)
                .build().create(db);
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) throws SQLException {
        new Index("chat_member", "chat_id").create(db);
        new Index("chat_member", "guid").create(db);
    }
}
