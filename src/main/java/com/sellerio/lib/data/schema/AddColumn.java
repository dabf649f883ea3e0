package com.sellerio.lib.data.schema;

import android.content.ContentValues;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * ALTER TABLE ... ADD COLUMN, given as a ColumnDef or as plain SQL ("otr_status",
 * "base_jid TEXT"). An indexed ColumnDef also gets its index. The three-argument form then sets
 * the new column of every existing row to the given value.
 */
public class AddColumn {
    private final String table;
    private final String columnSql;
    private final ColumnDef column;
    private final String value;

    public AddColumn(String table, ColumnDef column) {
        this(table, null, column);
    }

    public AddColumn(String table, String columnSql) {
        this.table = table;
        this.columnSql = columnSql;
        this.column = null;
        this.value = null;
    }

    public AddColumn(String table, String value, ColumnDef column) {
        this.table = table;
        this.columnSql = column.toSql();
        this.column = column;
        this.value = value;
    }

    public void execute(SQLiteDatabase db) throws SQLException {
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + columnSql);
        if (column != null && column.indexed) {
            new Index(table, column.name).execute(db);
        }
        if (value != null) {
            ContentValues values = new ContentValues();
            values.put(column.name, value);
            db.update(table, values, null, null);
        }
    }
}
