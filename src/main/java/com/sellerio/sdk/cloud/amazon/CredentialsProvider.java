/*
 * Supplies the per-directory credentials that AmazonCloud requests on every upload and download.
 */
package com.sellerio.sdk.cloud.amazon;

public interface CredentialsProvider {
    AmazonCredentials getDirectoryCredentials(String name) throws Exception;
}
