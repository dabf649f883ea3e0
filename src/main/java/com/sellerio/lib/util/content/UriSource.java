package com.sellerio.lib.util.content;

import android.content.ContentResolver;
import android.net.Uri;

import com.sellerio.sdk.utils.Preconditions;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Abstracts read access to the content of a URI.
 */
public abstract class UriSource {

    private final ContentResolver resolver;
    private final Uri uri;

    public UriSource(ContentResolver resolver, Uri uri) {
        // Both the resolver and the uri are required to be non-null.
        this.resolver = Preconditions.checkNotNull(resolver);
        this.uri = Preconditions.checkNotNull(uri);
    }

    /**
     * Gets the {@link Uri} that this {@link UriSource} represents
     */
    public Uri getUri() {
        return uri;
    }

    /** human-readable display name associated with this uri */
    public String getDisplayName() {
        // For example, "/a/b/photo.jpg" gives "photo.jpg". A URI with an empty path gives null.
        return uri.getLastPathSegment();
    }

    /** mime type associated with this uri */
    public abstract String getMimeType();

    /** extension associated with this uri */
    public abstract String getExtension();

    /** checks whether the uri exists */
    public abstract boolean exists();

    /** opens an input stream to read the content */
    public final InputStream openInputStream() throws FileNotFoundException {
        InputStream stream = resolver.openInputStream(uri);
        // The resolver can return null, so callers get either a stream or an exception, never
        // null.
        if (stream == null) throw new FileNotFoundException("input stream is null");
        return stream;
    }

    /**
     * Creates a derived {@link UriSource} object of the correct implementation based
     * on the scheme of the given {@link Uri}.
     */
    public static UriSource create(Uri uri, ContentResolver resolver) throws UnsupportedSchemeException {
        String scheme = uri.getScheme();
        // A URI without a scheme gives null here, and switching on null throws
        // NullPointerException. Matching is case-sensitive, so "CONTENT" is rejected.
        switch (scheme) {
            case ContentResolver.SCHEME_CONTENT:
                return new ContentUriSource(resolver, uri);
            case ContentResolver.SCHEME_FILE:
                return new FileUriSource(resolver, uri);
            default:
                throw new UnsupportedSchemeException(scheme);
        }
    }
}
