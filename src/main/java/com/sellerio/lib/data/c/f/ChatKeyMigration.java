/*
 * Rebuilds chat with a creation_time column and unique rules on key, user_id and group_id. It
 * copies the old rows by position and indexes both reference columns.
 */
package com.sellerio.lib.data.c.f;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class ChatKeyMigration extends TableMigration {
    public ChatKeyMigration() {
        super("chat");
    }

    @Override
    protected void copyData(SQLiteDatabase db, String oldTableName) throws SQLException {
        // With no column list, the old table must supply nine columns in the new table's declared
        // order, from _id through creation_time.
        db.execSQL("INSERT INTO chat SELECT * FROM " + oldTableName);
    }

    @Override
    protected void createTable(SQLiteDatabase db) throws SQLException {
        new TableBuilder
                .Builder("chat")
                .primaryKey("_id")
                .textColumn("key", true)
                .integerColumn("user_id", true)
                .integerColumn("group_id", true)
                .integerColumn("history_duration", true)
                .integerColumn("hide_messages", true)
                .integerDefaultColumn("destruction_timeout", 0)
                .integerColumn("creation_time", true)
                .unique(new String[]{"key"})
                .unique(new String[]{"user_id"})
                .unique(new String[]{"group_id"})
                .build().create(db);
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) throws SQLException {
        new Index("chat", "user_id").create(db);
        new Index("chat", "group_id").create(db);
    }
}
