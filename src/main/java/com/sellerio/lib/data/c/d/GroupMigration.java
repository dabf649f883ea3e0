/*
 * Rebuilds the group table with chat_key, name, an active flag defaulting to 1 and two guid
 * columns, and copies every old row across unchanged. No secondary indexes are made.
 */
package com.sellerio.lib.data.c.d;

import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class GroupMigration extends TableMigration {
    public GroupMigration() {
        // group is an SQL keyword, so the name is wrapped in backticks here and in every statement
        // that names the table.
        super("`group`");
    }

    @Override
    protected void copyData(SQLiteDatabase db, String oldTableName) throws SQLException {
        // Without a column list, SQLite maps the selected columns onto all six table columns in
        // declared order, so the old table must match that count and order.
        db.execSQL("INSERT INTO `group` " +
                "SELECT * FROM " + oldTableName);
    }

    @Override
    protected void createTable(SQLiteDatabase db) throws SQLException {
        new TableBuilder
                .Builder("`group`")
                .primaryKey("_id")
                .textColumn("chat_key", false)
                .textColumn("name", false)
                .integerDefaultColumn("active", 1)
                .textColumn("self_guid", false)
                .textColumn("owner_guid", false)
                .unique(new String[]{"chat_key"})
                .build().create(db);
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) throws SQLException {

    }
}
