/*
 * Turns an object's fields into ContentValues, using the subclass's putField to write each named
 * column.
 */
package com.sellerio.lib.data.base;

import android.content.ContentValues;

/**
 * Builds ContentValues for given fields. 
 */
public abstract class ValuesBuilder {
    public ContentValues toValues() {
        ContentValues cv = new ContentValues();
        TableSchema schema = getSchema();
        
        for( String name : schema.getColumns() ) {
            // Writes every schema column, including any id column.
            putField(cv, name);
        }

        return cv;
    }

    public ContentValues valuesFor( String... names ) {
        ContentValues cv = new ContentValues();
        
        for( String name : names ) {
            // Null names are skipped, so valuesFor("jid", null) writes only jid.
            if( name != null ) {
                putField(cv, name);
            }
        }
        
        return cv;
    }
    
    protected abstract TableSchema getSchema();
    protected abstract void putField( ContentValues cv, String name );
}
