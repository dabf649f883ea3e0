/*
 * Names a table and the columns that queries project and builders write.
 */
package com.sellerio.lib.data.base;

public interface TableSchema {
    public String getTableName();
    public String[] getColumns();
}
