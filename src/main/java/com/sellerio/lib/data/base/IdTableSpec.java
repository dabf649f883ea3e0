/*
 * Table schema that also names its row id column.
 */
package com.sellerio.lib.data.base;

public interface IdTableSpec extends TableSchema {

	public String getIdColumn();

}
