package com.sellerio.lib.data.schema;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Rebuilds a table whose shape changed: the old table is renamed aside, the new one created,
 * the rows copied over, the old one dropped, and then the indexes made. The old table's indexes
 * move with it under their names, so it is dropped before createIndexes makes them again.
 */
public abstract class TableMigration {
    private final String oldTableName;

    /**
     * The table to rebuild; it may be backquoted ("`group`"), and createTable may give the new
     * table another name.
     */
    protected TableMigration(String oldTableName) {
        this.oldTableName = oldTableName;
    }

    public void migrate(SQLiteDatabase db) throws SQLException {
        String renamed = oldTableName.replace("`", "") + "_old";
        db.execSQL("ALTER TABLE " + oldTableName + " RENAME TO " + renamed);
        createTable(db);
        copyData(db, renamed);
        new DropTable(renamed).execute(db);
        createIndexes(db);
    }

    protected abstract void createTable(SQLiteDatabase db) throws SQLException;

    protected abstract void createIndexes(SQLiteDatabase db) throws SQLException;

    /**
     * Fills the new table from the renamed old one.
     */
    protected abstract void copyData(SQLiteDatabase db, String oldTableName) throws SQLException;
}
