package com.sellerio.lib.data.schema.v19;

import com.sellerio.lib.data.schema.Index;
import com.sellerio.lib.data.schema.TableBuilder;
import com.sellerio.lib.data.schema.TableMigration;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Rebuilds contact as (jid, status) with one row per jid, as the contacts handler replaces rows
 * by jid. Of rows with the same jid the first is kept.
 */
public class ContactMigration extends TableMigration {
    public ContactMigration() {
        super("contact");
    }

    @Override
    protected void copyData(SQLiteDatabase db, String oldTableName) throws SQLException {
        db.execSQL("INSERT OR IGNORE INTO contact (jid, status) SELECT jid, status FROM " + oldTableName);
    }

    @Override
    protected void createTable(SQLiteDatabase db) throws SQLException {
        new TableBuilder.Builder("contact")
                .textColumn("jid", true)
                .textColumnWithDefault("status", "normal")
                .unique(new String[]{"jid"})
                .build().create(db);
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) throws SQLException {
        new Index("contact", "status").create(db);
    }
}
