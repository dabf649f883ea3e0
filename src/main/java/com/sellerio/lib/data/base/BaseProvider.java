/*
 * Base content provider that turns each URI into an integer code with a UriMatcher and passes the
 * code and the call's arguments to a single ProviderOps router. The subclass builds that router in
 * createRouter, which runs during onCreate and registers its URIs into the matcher. Subclasses
 * must therefore prepare anything the router needs before calling super.onCreate.
 */
package com.sellerio.lib.data.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.sellerio.sdk.utils.Preconditions;

public abstract class BaseProvider extends ContentProvider {
    private UriMatcher matcher;
    private ProviderOps handler;

    @Override
    public boolean onCreate() {
        // NO_MATCH is -1, so an unregistered URI matches to a negative code.
        this.matcher = new UriMatcher(UriMatcher.NO_MATCH);
        this.handler = createRouter(this.matcher);
        return true;
    }

    /**
     * Meant for use once the provider has a context, such as inside createRouter.
     */
    public Context getNonNullContext() {
        return Preconditions.checkNotNull(getContext());
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder ) {
        int matchedCode = this.matcher.match(uri);
        // Unregistered URIs are rejected here, and the same check guards insert, bulkInsert,
        // delete and update.
        if( matchedCode < 0 ) {
            throw new IllegalArgumentException("unknown uri " + uri.toString());
        }

        return handler.queryRows(matchedCode, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int matchedCode = this.matcher.match(uri);
        if( matchedCode < 0 ) {
            throw new IllegalArgumentException("unknown uri " + uri.toString());
        }

        return handler.insertRow(matchedCode, uri, values);
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] allValue) {
        int matchedCode = this.matcher.match(uri);
        if( matchedCode < 0 ) {
            throw new IllegalArgumentException("unknown uri " + uri.toString());
        }

        return handler.bulkInsert(matchedCode, uri, allValue);
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs ) {
        int matchedCode = this.matcher.match(uri);
        if( matchedCode < 0 ) {
            throw new IllegalArgumentException("unknown uri " + uri.toString());
        }

        return handler.deleteRows(matchedCode, uri, selection, selectionArgs);
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
        int matchedCode = this.matcher.match(uri);
        if( matchedCode < 0 ) {
            throw new IllegalArgumentException("unknown uri " + uri.toString());
        }

        return handler.updateRows(matchedCode, uri, values, selection, selectionArgs);
    }
    
    /**
     * Called once from onCreate with the fresh matcher; the returned router must have registered
     * its URIs into it by then.
     */
    protected abstract ProviderOps createRouter( UriMatcher matcher );
}
