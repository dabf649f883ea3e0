/*
 * Rebuilds the user table keyed by _id with jid, name and last_online_time columns. It copies the
 * same four columns from the table named by oldTableName and indexes name.
 */
package com.sellerio.lib.data.c.c;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class UserMigration extends TableMigration {
    public UserMigration() {
        super("user");
    }

    @Override
    protected void copyData(SQLiteDatabase db, String oldTableName) throws SQLException {
        // Columns are matched by name, so any other columns in the old table are dropped. Two old
        // rows sharing a jid would break the unique rule on jid and make this insert fail.
        db.execSQL("INSERT INTO user (_id, jid, name, last_online_time) SELECT _id, jid, name, last_online_time FROM " + oldTableName);
    }

    @Override
    protected void createTable(SQLiteDatabase db) throws SQLException {
        new TableBuilder
                .Builder("user")
                .primaryKey("_id")
                .textColumn("jid", false)
                .textColumn("name", false)
                .integerColumn("last_online_time", true)
                .unique(new String[]{"jid"})
                .build().create(db);
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) throws SQLException {
        new Index("user", "name").create(db);
    }
}
