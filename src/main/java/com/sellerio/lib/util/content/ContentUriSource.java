/*
 * Answers UriSource questions for content URIs by asking the ContentResolver. It checks existence
 * by opening a read descriptor, takes the MIME type from the provider, derives the extension from
 * that MIME type, and reads the display name from the provider's DISPLAY_NAME column. It keeps its
 * own resolver reference because the base class holds its copy privately.
 */
package com.sellerio.lib.util.content;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.sellerio.sdk.utils.CursorUtils;
import com.sellerio.sdk.utils.Preconditions;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Derived {@link UriSource} that handles content URIs.
 */
public class ContentUriSource extends UriSource {

    private final ContentResolver resolver;
    /**
     * Caches the provider's answer; a null answer is not cached, so getType is asked again on the
     * next call.
     */
    private String mimeType;

    public ContentUriSource(ContentResolver resolver, Uri uri) {
        super(resolver, uri);
        this.resolver = Preconditions.checkNotNull(resolver);
    }

    @Override
    public boolean exists() {
        ParcelFileDescriptor descriptor = openDescriptor();
        if (descriptor == null) {
            return false;
        }
        try {
            // The descriptor is opened only to probe access, so it is closed right away, and a
            // failure to close does not change the answer.
            descriptor.close();
        } catch (IOException ex) {
            // ignored
        }
        return true;
    }

    // helper to open a content provider descriptor, or null if it cannot be opened
    private ParcelFileDescriptor openDescriptor() {
        ParcelFileDescriptor descriptor = null;
        Uri uri = getUri();
        try {
            descriptor = resolver.openFileDescriptor(uri, "r");
        }
        catch (FileNotFoundException | SecurityException | IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return descriptor;
    }

    @Override
    public String getMimeType() {
        if (mimeType == null) {
            Uri uri = getUri();
            mimeType = resolver.getType(uri);
        }
        return mimeType;
    }

    @Override
    public String getExtension() {
        String mimeType = getMimeType();
        String suffix = null;
        if (mimeType != null) {
            // For example, image/png yields png; an unknown MIME type gives null.
            suffix = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        return suffix;
    }

    @Override
    public String getDisplayName() {
        Uri uri = getUri();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        String name;
        try {
            if (CursorUtils.isValid(cursor)) {
                int col_idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // A cursor without a DISPLAY_NAME column falls back the same way as the invalid
                // case, and the cursor is closed on every path.
                name = col_idx >= 0 ? cursor.getString(col_idx) : uri.getLastPathSegment();
            } else {
                // fall back to the last path segment
                name = uri.getLastPathSegment();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }
}
