/*
 * Splits the provider's URI codes among several handlers. In attach, each handler registers its
 * URIs in turn and the router records which codes it took; each operation then forwards to the
 * handler that owns the code.
 */
package com.sellerio.lib.data.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.androidex.UriCodeRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes uri codes to the handler that registered them.
 */
public class HandlerRouter implements ProviderOps {
    private int uriBase;
    private final List<ProviderOps> handlers = new ArrayList<>(); 
    /**
     * Entry i is the handler that owns code uriBase + i, so a handler that registers two codes
     * appears twice.
     */
    private final List<ProviderOps> routes = new ArrayList<>();

    public HandlerRouter() {
    }

    /**
     * Handlers must be added before attach; any handler added later receives no codes.
     */
    public void addHandler( ProviderOps handler ) {
        this.handlers.add(handler);
    }

    @Override
    public void attach(UriCodeRegistry rt) {
        this.uriBase = rt.getNextCode();
        for( ProviderOps r : this.handlers ) {
            int r_base = rt.getNextCode();
            r.attach(rt);
            int n = rt.getNextCode();
            // A handler owns the codes handed out between the reads before and after its attach.
            // If the registry hands out 5 and 6 for handler A and 7 for handler B, routes becomes
            // [A, A, B].
            for( int c = r_base; c < n; c++ ) {
                this.routes.add(r);
            }
        }
    }

    private ProviderOps findHandler( int code ) {
        // With uriBase 5, code 7 gives index 2, which is B. Codes outside the recorded range throw
        // IllegalArgumentException.
        int index = (code - this.uriBase);
        if( index < 0 || index >= this.routes.size() ) {
            throw new IllegalArgumentException("invalid uri code: " + code);
        }
        
        return this.routes.get(index);
    }

    @Override
    public Cursor queryRows( int code, Uri uri, String[] projections, String selection,
            String[] selectionArgs, String sortOrder ) {
        ProviderOps handler = findHandler(code);
        return handler.queryRows(code, uri, projections, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insertRow( int code, Uri uri, ContentValues values ) {
        ProviderOps handler = findHandler(code);
        return handler.insertRow(code, uri, values);
    }

    @Override
    public int bulkInsert(int code, Uri uri, ContentValues[] allValue) {
        ProviderOps handler = findHandler(code);
        return handler.bulkInsert(code, uri, allValue);
    }
    
    @Override
    public int deleteRows( int code, Uri uri, String selection, String[] selectionArgs ) {
        ProviderOps handler = findHandler(code);
        return handler.deleteRows(code, uri, selection, selectionArgs);
    }

    @Override
    public int updateRows( int code, Uri uri, ContentValues values, String selection,
            String[] selectionArgs ) {
        ProviderOps handler = findHandler(code);
        return handler.updateRows(code, uri, values, selection, selectionArgs);
    }
    
}
