/*
 * Base data-access class that reads and writes one table through the content resolver rather than
 * the database, using the table's content URI and the schema's columns as the projection. Reads
 * hand rows to the subclass's fromCursor, directly for single lookups or through mapCursor for
 * lists. Writes turn objects into ContentValues with toValues, and the helpers build selections
 * such as "jid = ?" with the value passed as an argument.
 */
package com.sellerio.lib.data.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sellerio.sdk.utils.CursorUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.SqlHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class Repository<T extends ValuesBuilder> {
    private final Context context;
    private final ContentResolver resolver;
    private final TableContentPath table;
    private final TableSchema schema;
    
    public Repository( Context context, TableSchema schema, TableContentPath table ) {
        this.table = Preconditions.checkNotNull(table);
        this.schema = Preconditions.checkNotNull(schema);
        this.context = Preconditions.checkNotNull(context);
        this.resolver = this.context.getContentResolver();
    }

    protected Context getContext() {
        return this.context;
    }

    protected ContentResolver getResolver() {
        return this.resolver;
    }
    
    public TableContentPath getTable() {
        return this.table;
    }
    
    protected Uri getTableUri() {
        return getTable().getContentUri();
    }

    protected TableSchema getSchema() {
        return this.schema;
    }
    
    // find
    
    protected T findByColumn( String colName, String value ) {
        // The value is bound as a selection argument, while colName is inserted into the SQL as
        // given.
        return findOne(colName + " = ?", new String[] {value}, null);
    }

    protected T findOne(String selection, String[] selectionArgs, String sortOrder) {
        T r = null;
        
        Cursor cursor = this.resolver.query(this.table.getContentUri(), this.schema.getColumns(), selection, selectionArgs, sortOrder);
        if( cursor != null ) {
            try {
                // The cursor goes to fromCursor exactly as the query returned it, without being
                // moved, and is closed afterwards even if fromCursor throws. A null cursor yields
                // null.
                r = fromCursor(cursor);
            }
            finally {
                cursor.close();
            }
        }

        return r;
    }

    public List<T> findAll() {
        return findAllWhere(null, null);
    }
    
    protected List<T> findAllWhere(String selection, String[] selectionArgs) {
        return queryPage(selection, selectionArgs, null, true, 0, 0);
    }
    
    protected List<T> queryPage(String selection, String[] selectionArgs, String[] sortKeys, boolean asc, int pageSize, int offset) {
        // buildOrderClause takes a descending flag, hence !asc. findAllWhere passes no sort keys,
        // ascending order, and zero for page size and offset.
        String sortOrder = SqlHelper.buildOrderClause(sortKeys, !asc, pageSize, offset);
        Cursor c = this.resolver.query(this.table.getContentUri(), this.schema.getColumns(), selection, selectionArgs, sortOrder);
        // A null cursor yields an empty list, which is immutable.
        List<T> r = c != null ? mapCursor(c) : Collections.emptyList();
        return r;
    }
    
    /**
     * The returned cursor may be null; the caller owns it and must close it.
     */
    protected Cursor queryCursor( String selection, String[] selectionArgs, String[] columns, String sortOrder ) {
        Cursor c = this.resolver.query(this.table.getContentUri(), columns, selection, selectionArgs, sortOrder);
        return c;
    }

    protected Cursor queryColumns( String selection, String[] selectionArgs, String[] columns ) {
        return queryCursor(selection, selectionArgs, columns, null);
    }

    protected int countWhere( String selection, String[] selectionArgs ) {
        int r = 0;
        // Projects count(*), so the first column of the first row holds the match count. A null or
        // empty cursor leaves 0.
        Cursor c = queryCursor(selection, selectionArgs, new String[]{"count(*)"}, null);
        if( c != null ) {
            try {
                if( c.moveToFirst() ) {
                    r = c.getInt(0);
                }
            }
            finally {
                c.close();
            }
        }

        return r;
    }
    
    protected int updateWhere( String selection, String[] selectionArgs, ContentValues cv ) {
        return this.resolver.update(this.table.getContentUri(), cv, selection, selectionArgs);
    }
    
    // insert
    public Uri insert( T obj ) {
        Uri uri = this.table.getContentUri();
        ContentValues cv = obj.toValues();
        return this.resolver.insert(uri, cv);
    }
    
    /**
     * The array is sized from the collection, so every object is converted before the single
     * bulkInsert call, whose result is returned as the count.
     */
    public int insertAll( Collection<T> objs ) {
        ContentValues[] cvs = new ContentValues[objs.size()];
        int i = 0;
        for( T obj : objs ) {
            cvs[i++] = obj.toValues();
        }
        
        Uri uri = this.table.getContentUri();
        return this.resolver.bulkInsert(uri, cvs);
    }
    
    // delete
    protected int deleteWhere( String selection, String[] selectionArgs ) {
        Uri uri = this.table.getContentUri();
        return this.resolver.delete(uri, selection, selectionArgs);
    }

    protected int deleteByColumn( String colName, String value ) {
        Preconditions.checkNotNull(colName);
        // A null value uses IS NULL, since "=?" never matches NULL in SQL.
        return value != null ? deleteWhere(colName + "=?", new String[]{value}) : deleteWhere(colName + " IS NULL", null);
    }
    
    public List<T> mapCursor( Cursor c ) {
        return CursorUtils.readAll(c, new CursorUtils.ItemReader<T>() {
            @Override
            public T read(Cursor c) {
                return fromCursor(c);
            }});
    }

    protected abstract T fromCursor( Cursor c );
}
