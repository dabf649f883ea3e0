/*
 * Answers UriSource questions for file URIs from the path alone: existence via the file system,
 * and a MIME type guessed from the extension.
 */
package com.sellerio.lib.util.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

import com.sellerio.lib.util.FileHelper;

/**
 * Derived {@link UriSource} that handles file:// URIs.
 */
public class FileUriSource extends UriSource {

    public FileUriSource(ContentResolver resolver, Uri uri) {
        super(resolver, uri);
    }

    @Override
    public boolean exists() {
        return FileHelper.toFile(getUri()).exists();
    }

    @Override
    public String getExtension() {
        String path = getUri().getPath();
        return FileHelper.getExtension(path);
    }

    @Override
    public String getMimeType() {
        String extension = getExtension();
        String mimeType = null;
        if (extension != null) {
            // Locale.ROOT avoids locale-specific case rules, and lowercasing lets an extension
            // such as JPG match the map's lowercase entries.
            extension = extension.toLowerCase(Locale.ROOT);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }
}
