package com.sellerio.lib.data.schema;

import android.text.TextUtils;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A CREATE TABLE statement built column by column, in the order the columns are added. The
 * boolean of a column method says whether the column may hold NULL. The migration steps were
 * written against several generations of this builder, so some members are kept under each name
 * the steps use.
 */
public class TableBuilder {
    private final String table;
    private final List<String> definitions;
    private final List<String[]> indexedColumns;

    private TableBuilder(Builder builder) {
        this.table = builder.table;
        this.definitions = new ArrayList<>(builder.columns);
        this.definitions.addAll(builder.constraints);
        this.indexedColumns = new ArrayList<>(builder.indexedColumns);
    }

    /**
     * Creates the table, then an index for each column added with index() and for each set of
     * columns added with addIndex().
     */
    public void execute(SQLiteDatabase db) throws SQLException {
        db.execSQL("CREATE TABLE " + table + " (" + TextUtils.join(", ", definitions) + ")");
        for (String[] columns : indexedColumns) {
            new Index(table, columns).execute(db);
        }
    }

    public void create(SQLiteDatabase db) throws SQLException {
        execute(db);
    }

    public static class Builder {
        private final String table;
        private final List<String> columns = new ArrayList<>();
        private final List<String> constraints = new ArrayList<>();
        private final List<String[]> indexedColumns = new ArrayList<>();

        public Builder(String table) {
            this.table = table;
        }

        private Builder add(String name, String type, boolean nullable) {
            columns.add(name + type + (nullable ? "" : " NOT NULL"));
            return this;
        }

        public Builder primaryKey(String name) {
            return primaryKey(name, false);
        }

        public Builder primaryKey(String name, boolean autoincrement) {
            columns.add(name + " INTEGER PRIMARY KEY" + (autoincrement ? " AUTOINCREMENT" : ""));
            return this;
        }

        public Builder idColumn(String name, boolean autoincrement) {
            return primaryKey(name, autoincrement);
        }

        public Builder addIntegerColumn(String name) {
            return primaryKey(name, false);
        }

        public Builder addIntegerColumn(String name, boolean autoincrement) {
            return primaryKey(name, autoincrement);
        }

        public Builder textPrimaryKey(String name) {
            columns.add(name + " TEXT PRIMARY KEY");
            return this;
        }

        /** A column without a declared type. */
        public Builder column(String name, boolean nullable) {
            return add(name, "", nullable);
        }

        /** An untyped column with an index of its own. */
        public Builder index(String name, boolean nullable) {
            indexedColumns.add(new String[] {name});
            return column(name, nullable);
        }

        public Builder textColumn(String name, boolean nullable) {
            return add(name, " TEXT", nullable);
        }

        public Builder addTextColumn(String name, boolean nullable) {
            return textColumn(name, nullable);
        }

        public Builder integerColumn(String name, boolean nullable) {
            return add(name, " INTEGER", nullable);
        }

        public Builder addLongColumn(String name, boolean nullable) {
            return integerColumn(name, nullable);
        }

        public Builder integerColumnWithDefault(String name, int defaultValue) {
            return add(name, " INTEGER NOT NULL DEFAULT " + defaultValue, true);
        }

        public Builder integerDefaultColumn(String name, int defaultValue) {
            return integerColumnWithDefault(name, defaultValue);
        }

        public Builder addIntegerColumn(String name, int defaultValue) {
            return integerColumnWithDefault(name, defaultValue);
        }

        public Builder textColumnWithDefault(String name, String defaultValue) {
            return add(name, " TEXT NOT NULL DEFAULT " + android.database.DatabaseUtils.sqlEscapeString(defaultValue), true);
        }

        /** A table-level UNIQUE constraint over the columns; may be repeated. */
        public Builder uniqueColumns(String[] names) {
            constraints.add("UNIQUE (" + TextUtils.join(", ", names) + ")");
            return this;
        }

        public Builder uniqueKey(String[] names) {
            return uniqueColumns(names);
        }

        public Builder unique(String[] names) {
            return uniqueColumns(names);
        }

        /** A plain index over the columns, created with the table; may be repeated. */
        public Builder addIndex(String[] names) {
            indexedColumns.add(names);
            return this;
        }

        public TableBuilder build() {
            return new TableBuilder(this);
        }
    }
}
