package com.sellerio.lib.data.schema;

import android.text.TextUtils;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * CREATE INDEX over one or more columns. The name is made from the table and the columns
 * (message_chat_id_creation_time_index), so the same index always gets the same name.
 */
public class Index {
    private final String table;
    private final String[] columns;

    public Index(String table, String... columns) {
        this.table = table;
        this.columns = columns;
    }

    protected String getKind() {
        return "INDEX";
    }

    public void execute(SQLiteDatabase db) throws SQLException {
        String name = table.replace("`", "") + "_" + TextUtils.join("_", columns) + "_index";
        db.execSQL("CREATE " + getKind() + " IF NOT EXISTS " + name + " ON " + table
                + " (" + TextUtils.join(", ", columns) + ")");
    }

    public void create(SQLiteDatabase db) throws SQLException {
        execute(db);
    }
}
