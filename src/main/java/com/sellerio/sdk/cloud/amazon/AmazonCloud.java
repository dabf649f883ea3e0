/*
 * Gives CloudStorage access to S3 buckets. getDirectory returns an inner directory bound to a
 * name. Its upload asks the credentials provider for that name's credentials, builds an object key
 * from the path template and a random UUID, and hands both to the single HttpUploader made for the
 * bucket. getDownloadUri re-signs URIs on an s3.amazonaws.com host as presigned GET links.
 * Credentials are fetched again on every upload or download call.
 */
package com.sellerio.sdk.cloud.amazon;

import android.net.Uri;

import com.sellerio.sdk.cloud.CloudStorage;
import com.sellerio.sdk.cloud.ProgressListener;
import com.sellerio.sdk.utils.Preconditions;

import java.io.InputStream;
import java.util.UUID;

public class AmazonCloud implements CloudStorage {

    private final CredentialsProvider mCredentialsProvider;
    private final HttpUploader mUploader;
    /**
     * Key template whose "{dir}" and "{file}" placeholders are filled on each upload; PresignedUrl
     * requires the filled result to start with "/".
     */
    private final String mUploadFilePath;

    public AmazonCloud(CredentialsProvider credentialsProvider, String bucketName, String uploadFilePath) {
        Preconditions.checkNotNull(credentialsProvider);
        Preconditions.checkNotNull(bucketName);
        Preconditions.checkNotNull(uploadFilePath);

        mCredentialsProvider = credentialsProvider;
        mUploadFilePath = uploadFilePath;
        mUploader = new HttpUploader(bucketName);
    }

    @Override
    public Directory getDirectory(String name) {
        Preconditions.checkNotNull(name);

        return new AmazonDirectory(name);
    }

    private class AmazonDirectory implements Directory {

        private final String directory;

        public AmazonDirectory(String directory) {
            this.directory = directory;
        }

        @Override
        public Uri upload(InputStream inputStream, String filename, String contentType, long contentLength, ProgressListener listener) throws Exception {
            Preconditions.checkNotNull(inputStream);
            Preconditions.checkNotNull(filename);
            Preconditions.checkNotNull(contentType);

            AmazonCredentials credentials = getCredentials();
            String objectKey = buildObjectKey(filename);

            return mUploader.upload(credentials, inputStream, objectKey, contentType, contentLength, listener);
        }

        @Override
        public Uri getDownloadUri(Uri uri) throws Exception {
            Preconditions.checkNotNull(uri);

            PresignedUrl presignedUrl = PresignedUrl.fromUri(uri);
            // fromUri returns null for hosts it does not recognise, so those URIs come back
            // unchanged and unsigned.
            return (presignedUrl != null) ? presignedUrl.getSignedUri(getCredentials()) : uri;
        }

        private AmazonCredentials getCredentials() throws Exception {
            return Preconditions.checkNotNull(mCredentialsProvider.getDirectoryCredentials(directory));
        }

        private String buildObjectKey(String filename) {
            int extensionPos = filename.lastIndexOf(".");
            // Only the text from the last dot is kept: "photo.jpg" gives ".jpg", "a.tar.gz" gives
            // ".gz" and "README" gives none. So with template "/{dir}/{file}" and directory
            // "items" the key becomes "/items/<uuid>.jpg".
            String extension = (extensionPos >= 0) ? filename.substring(extensionPos) : "";
            String transformed = UUID.randomUUID().toString() + extension;

            return mUploadFilePath
                    .replace("{dir}", directory)
                    .replace("{file}", transformed);
        }
    }
}
