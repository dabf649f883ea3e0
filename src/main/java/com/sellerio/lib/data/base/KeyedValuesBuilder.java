/*
 * Row builder whose schema names an id column. Its toValues writes every other column, so the
 * built values never set the id.
 */
package com.sellerio.lib.data.base;

import android.content.ContentValues;

/**
 * Builds ContentValues for a row, leaving out its id column.
 */
public abstract class KeyedValuesBuilder extends ValuesBuilder {
    public abstract long getRowId();
    public abstract void setRowId( long id );
    protected abstract IdTableSpec getRowSchema();

    @Override
    protected TableSchema getSchema() {
        return getRowSchema();
    }

    @Override
    public ContentValues toValues() {
        ContentValues cv = new ContentValues();
        IdTableSpec schema = getRowSchema();
        String idName = schema.getIdColumn();

        for( String name : schema.getColumns() ) {
            // With columns _id and jid and id column _id, only jid is written.
            if( !idName.equals(name) ) {
                putField(cv, name);
            }
        }

        return cv;
    }
}
