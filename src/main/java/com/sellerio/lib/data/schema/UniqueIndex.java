package com.sellerio.lib.data.schema;

/**
 * CREATE UNIQUE INDEX over one or more columns, named like Index.
 */
public class UniqueIndex extends Index {
    public UniqueIndex(String table, String... columns) {
        super(table, columns);
    }

    @Override
    protected String getKind() {
        return "UNIQUE INDEX";
    }
}
