package com.sellerio.lib.androidex;

import android.content.UriMatcher;

import com.sellerio.sdk.utils.Preconditions;

/**
 * Wrapper tracking {@link UriMatcher} switch codes.
 *
 * @see android.content.ContentProvider#query(android.net.Uri, String[], String, String[], String)
 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, String, String[])
 * @see android.content.ContentProvider#delete(android.net.Uri, String, String[])
 */
public class UriCodeRegistry {
    private int nextCode;
    private final UriMatcher matcher;

    public UriCodeRegistry(UriMatcher matcher) {
        // Codes start at 0 and rise by one per added URI, so none equals UriMatcher.NO_MATCH (-1).
        nextCode = 0;
        this.matcher = Preconditions.checkNotNull(matcher);
    }

    /**
     * This is the code the next addUri will use, and also the count of URIs added so far.
     */
    public int getNextCode() {
        return nextCode;
    }

    public int addUri(String authority, String path) {
        matcher.addURI(authority, path, nextCode);
        // Returns the code just registered, then advances.
        return nextCode++;
    }
}
