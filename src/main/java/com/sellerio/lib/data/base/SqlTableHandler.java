/*
 * Table handler that serves provider calls from one SQL table on the handler's DbAccess. It runs
 * queries on the readable database and writes on the writable one, and it notifies the content
 * resolver only when a write changed something. The optional conflict algorithm applies to single
 * and bulk inserts. Bulk inserts run in one transaction and skip rows that violate a constraint.
 */
package com.sellerio.lib.data.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.sdk.utils.Preconditions;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;

public class SqlTableHandler extends TableHandler {
    private final TableSchema schema;
    /**
     * Null means a plain insert for single rows and conflict mode 0 for bulk inserts.
     */
    private final Integer conflictAlgorithm;
    
    public SqlTableHandler( TableContentPath pathPattern, TableSchema schema, DbAccess db, Integer conflictAlgorithm ) {
        super(db, pathPattern);
        this.schema = Preconditions.checkNotNull(schema);
        this.conflictAlgorithm = conflictAlgorithm;
    }
    
    @Override
    public ContentPath getTable() {
        return getTablePath();
    }

    public TableContentPath getTablePath() {
        return (TableContentPath)super.getTable();
    }

    @Override
    protected void registerUris(UriCodeRegistry rt, ContentPath pathPattern ) {
        // Only the table path is registered, not the "/#" item pattern, so this handler takes one
        // code.
        rt.addUri(pathPattern.getAuthority(), pathPattern.getPath());
    }

    @Override
    public Cursor queryRows(int code, Uri uri, String[] projections, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = readableDb();
        Cursor c = db.query(schema.getTableName(), 
            projections, 
            selection, 
            selectionArgs, 
            null,
            null, 
            sortOrder);
        if( c != null ) {
            // Lets the cursor observe change notifications sent for the request URI.
            watchCursor(c, code, uri);
        }

        return c;
    }
    
    @Override
    public Uri insertRow(int code, Uri uri, ContentValues values) {
        long id;
        SQLiteDatabase db = writableDb();
        String tableName = schema.getTableName();
        if( this.conflictAlgorithm != null ) {
            id = db.insertWithOnConflict(tableName, null, values, this.conflictAlgorithm);
        }
        else {
            id = db.insert(tableName, null, values);
        }
        
        // The SQLiteDatabase insert methods return -1 when no row is written, so a failed insert
        // sends no notification; the URI is returned either way.
        if( id > 0 ) {
            notifyInsert(uri);
        }
        
        return resultUri(uri, id);
    }
    
    protected Uri resultUri( Uri uri, long id ) {
        return uri;
    }
    
    @Override
    public synchronized int bulkInsert( int code, Uri uri, ContentValues[] allValues) { 
        int n = 0;
        if( allValues.length > 0 ) {
            SQLiteDatabase db = writableDb();
            db.beginTransaction();
            try {
                for( ContentValues values : allValues ) {
                    long id;
                    String tableName = schema.getTableName();
                    int conflictMode = this.conflictAlgorithm != null ? this.conflictAlgorithm : 0;
                    try {
                        // Mode 0 is CONFLICT_NONE. A constraint violation on one row is swallowed,
                        // that row is not counted, and the other rows still commit.
                        id = db.insertWithOnConflict(tableName, null, values, conflictMode);
                        if( id > 0 ) n++;
                    }
                    catch( SQLiteConstraintException ignored ) {
                    }
                }

                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
            
            if( n > 0 ) {
                // One notification covers the whole batch; it is sent after the transaction ends
                // and only if at least one row was added.
                resolver().notifyChange(uri, null);
            }
        }

        return n;
    }
    
    @Override
    public int deleteRows(int code, Uri uri, String selection, String[] selectionArgs) {
        int n = writableDb().delete(schema.getTableName(), selection, selectionArgs);
        if( n > 0 ) {
            notifyDelete(code, uri);
        }

        return n;
    }

    @Override
    public int updateRows (int code, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = writableDb().update(schema.getTableName(), values, selection, selectionArgs);
        if( n > 0 ) {
            notifyUpdate(code, uri);
        }

        return n;
    }

    /**
     * This method and the notify methods below are hooks. The base versions ignore code and use
     * the request URI as given.
     */
    protected void watchCursor( Cursor c, int code, Uri uri ) {
        c.setNotificationUri(resolver(), uri);
    }
    
    protected void notifyInsert( Uri baseUri ) {
        resolver().notifyChange(baseUri, null);
    }

    protected void notifyDelete( int code, Uri uri ) {
        resolver().notifyChange(uri, null);
    }
    
    protected void notifyUpdate( int code, Uri uri ) {
        resolver().notifyChange(uri, null);
    }
}
