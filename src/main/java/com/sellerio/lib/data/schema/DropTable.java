package com.sellerio.lib.data.schema;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * DROP TABLE IF EXISTS; the table's indexes go with it.
 */
public class DropTable {
    private final String table;

    public DropTable(String table) {
        this.table = table;
    }

    public void execute(SQLiteDatabase db) throws SQLException {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }
}
