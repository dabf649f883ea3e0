/*
 * Recreates the group table and copies rows unchanged from the table named by newTableName.
 */
package com.sellerio.lib.data.db.group;

import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class GroupTableMigration extends TableMigration
{
    public GroupTableMigration() {
        // The backticks quote group, an SQL keyword; the same quoted name is used in the insert
        // and in the builder.
        super("`group`");
    }

    @Override
    protected void copyData(final SQLiteDatabase db, final String newTableName) throws SQLException {
        // Positional copy: the source must have the five columns in createTable's order.
        db.execSQL("INSERT INTO `group` SELECT * FROM " + newTableName);
    }

    @Override
    protected void createTable(final SQLiteDatabase db) throws SQLException {
        new TableBuilder.Builder("`group`")
            .addIntegerColumn("_id", true)
            .addTextColumn("chat_key", false)
            .addTextColumn("name", false)
            .addIntegerColumn("active", 1)
            .addLongColumn("owner_id", false)
            .addIndex(new String[] {"chat_key"})
            .build()
            .create(db);
    }

    @Override
    protected void createIndexes(final SQLiteDatabase db) throws SQLException {}
}
