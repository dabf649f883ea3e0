package com.sellerio.lib.data.base;

import android.net.Uri;

import com.sellerio.sdk.utils.Preconditions;

/**
 * Represents a provider path.
 */
public abstract class ContentPath {
    private final String authority;
    private final String path;

    public ContentPath( String authority, String path ) {
        this.authority = Preconditions.checkNotNull(authority);
        this.path = Preconditions.checkNotNull(path);
    }

    public String getAuthority() {
        return this.authority;
    }
    
    public String getPath() {
        return this.path;
    }
    
    public String getPathPattern() {
        // The "#" segment is the UriMatcher wildcard for a number, so "accounts" gives
        // "accounts/#".
        return this.path + "/#";
    }
    
    protected Uri getContentUri() {
        return Uri.parse("content://" + this.authority + "/" + this.path);
    }

    protected Uri getItemUri( long id ) {
        return Uri.parse("content://" + this.authority + "/" + this.path + "/" + id);
    }
    
    protected long parseId( Uri uri ) {
        // A non-numeric last segment makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(uri.getLastPathSegment());
    }
}
