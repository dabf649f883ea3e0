/*
 * Rebuilds the chat table with user_id and group_id columns and carries the old rows over.
 * createTable defines the layout, copyData moves rows from the table named by oldTableName, and
 * createIndexes indexes both reference columns.
 */
package com.sellerio.lib.data.c.b;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class ChatUserMigration extends TableMigration {
    public ChatUserMigration() {
        super("chat");
    }

    @Override
    protected void copyData(SQLiteDatabase db, String oldTableName) throws SQLException {
        // Only _id and user_id are copied, so group_id on every carried-over row falls back to the
        // column default, which is NULL unless one is declared.
        db.execSQL("INSERT INTO chat (_id, user_id) SELECT _id, user_id FROM " + oldTableName);
    }

    @Override
    protected void createTable(SQLiteDatabase db) throws SQLException {
        new TableBuilder
                .Builder("chat")
                .primaryKey("_id")
                .integerColumn("user_id", true)
                .integerColumn("group_id", true)
                .build().create(db);
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) throws SQLException {
        new Index("chat", "user_id").create(db);
        new Index("chat", "group_id").create(db);
    }
}
