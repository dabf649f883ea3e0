/*
 * Rebuilds chat with a text key column, the user_id and group_id references, history and hide
 * settings, and a destruction_timeout that defaults to 0. It then copies six columns from the
 * table named by oldTableName and indexes user_id and group_id.
 */
package com.sellerio.lib.data.c.d;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class ChatGroupMigration extends TableMigration {
    public ChatGroupMigration() {
        super("chat");
    }

    @Override
    protected void copyData(SQLiteDatabase db, String oldTableName) throws SQLException {
        // SELECT * fills the six listed columns by position, so the old table must have exactly
        // these six columns in this order. key is not listed, so copied rows get no value for it
        // from the old table.
        db.execSQL("INSERT INTO chat (_id, user_id, group_id, history_duration, hide_messages, destruction_timeout) SELECT *" +
                " FROM " + oldTableName);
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
                .unique(new String[]{"key"})
                .build().create(db);
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) throws SQLException {
        new Index("chat", "user_id").create(db);
        new Index("chat", "group_id").create(db);
    }
}
