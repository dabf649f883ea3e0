/*
 * Collects a column's name, type, default and index flag through chained calls, and toSql joins
 * them into the column clause of ALTER TABLE ADD COLUMN.
 */
package com.sellerio.lib.data.schema;

/**
 * One column for AddColumn. A column with a default value is NOT NULL; one without may hold NULL.
 */
public class ColumnDef {
    final String name;
    private String type = "";
    private String defaultValue;
    boolean indexed;

    public ColumnDef(String name) {
        this.name = name;
    }

    public ColumnDef text() {
        type = " TEXT";
        return this;
    }

    public ColumnDef integer() {
        type = " INTEGER";
        return this;
    }

    public ColumnDef indexed() {
        indexed = true;
        return this;
    }

    /**
     * Sets the type as well, so a later text() or integer() call changes it.
     */
    public ColumnDef defaultValue(int value) {
        type = " INTEGER";
        defaultValue = Integer.toString(value);
        return this;
    }

    public ColumnDef defaultValue(String value) {
        type = " TEXT";
        defaultValue = android.database.DatabaseUtils.sqlEscapeString(value);
        return this;
    }

    public ColumnDef build() {
        return this;
    }

    String toSql() {
        // For example, ColumnDef("sent_index").defaultValue(0) gives "sent_index INTEGER NOT NULL
        // DEFAULT 0".
        return name + type + (defaultValue != null ? " NOT NULL DEFAULT " + defaultValue : "");
    }
}
