/*
 * Base for a handler bound to one path and one DbAccess. Every data operation throws
 * UnsupportedOperationException until a subclass overrides it. The protected accessors ask
 * DbAccess for the database or resolver on each call.
 */
package com.sellerio.lib.data.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.sdk.utils.Preconditions;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class TableHandler implements ProviderOps {
    private final ContentPath table;
    private final DbAccess db;

    public TableHandler( DbAccess db, ContentPath table ) {
        this.db = Preconditions.checkNotNull(db);
        this.table = Preconditions.checkNotNull(table);
    }

    @Override
    public final void attach(UriCodeRegistry rt) {
        // Final, so every subclass registers through registerUris with the path given at
        // construction.
        registerUris(rt, this.table);
    }

    public ContentPath getTable() {
        return this.table;
    }
    
    @Override
    public Cursor queryRows(int code, Uri uri, String[] projections, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insertRow(int code, Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int bulkInsert(int code, Uri uri, ContentValues[] allValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int deleteRows(int code, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int updateRows(int code, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    protected SQLiteDatabase readableDb() {
        return this.db.getReadableDb();
    }
    
    protected SQLiteDatabase writableDb() {
        return this.db.getWritableDb();
    }
    
    protected ContentResolver resolver() {
        return this.db.getResolver();
    }

    /**
     * Must add this handler's URIs to the registry; HandlerRouter then routes the codes taken here
     * to this handler.
     */
    protected abstract void registerUris( UriCodeRegistry rt, ContentPath table );
}
