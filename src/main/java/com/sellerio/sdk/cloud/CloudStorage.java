/*
 * Cloud storage split into named directories. Each Directory uploads a stream with progress
 * reporting and returns a Uri, and maps a Uri to a download Uri.
 */
package com.sellerio.sdk.cloud;

import android.net.Uri;

import java.io.InputStream;

public interface CloudStorage {
    Directory getDirectory( String directory );

    public static interface Directory {
        /**
         * length gives the stream's size to the upload together with its name and mimeType, and
         * progressListener receives the completed and total amounts.
         */
        Uri upload( InputStream stream, String name, String mimeType, long length, ProgressListener progressListener ) throws Exception;
        Uri getDownloadUri( Uri uri ) throws Exception;
    }
}
