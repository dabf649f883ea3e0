/*
 * Uploads one stream to a bucket with a single presigned PUT. It signs a URL for the key and
 * content type, streams the body through HttpURLConnection while reporting progress, and returns
 * the unsigned object URL on success.
 */
package com.sellerio.sdk.cloud.amazon;

import android.net.Uri;

import com.sellerio.sdk.cloud.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUploader {

    private final String bucket;

    public HttpUploader(String bucket) {
        this.bucket = bucket;
    }

    public Uri upload(AmazonCredentials credentials, InputStream inputStream, String key, String contentType, long contentLength, ProgressListener listener) throws Exception {

        PresignedUrl presignedUrl = new PresignedUrl("PUT", bucket, key, contentType);
        Uri signedUri = presignedUrl.getSignedUri(credentials);

        URL url = new URL(signedUri.toString());
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        try {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("PUT");
            // Fixed-length streaming sends the body without buffering it whole, so the stream must
            // supply exactly contentLength bytes.
            urlConnection.setFixedLengthStreamingMode(contentLength);
            // Content-Type is part of the signed string, so this header must equal the value given
            // to PresignedUrl or the signature will not match.
            urlConnection.setRequestProperty("Content-Type", contentType);

            StreamCopy.copyStream(inputStream, urlConnection.getOutputStream(), contentLength, listener);

            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("response not " + HttpURLConnection.HTTP_OK + ", but " + responseCode);
            }
        }
        finally {
            urlConnection.disconnect();
        }

        // The returned link carries no signature; it is the form that getDownloadUri later
        // recognises and re-signs.
        return presignedUrl.getUnsignedUri();
    }
}
