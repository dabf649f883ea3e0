/*
 * Immutable holder for an access key id, secret key and session token with an expiry instant;
 * PresignedUrl reads the getters to sign requests, and the expiry is read only by isExpired.
 */
package com.sellerio.sdk.cloud.amazon;

import com.sellerio.sdk.utils.Preconditions;

import org.joda.time.DateTime;

public class AmazonCredentials {

    private final String accessKeyId;
    private final String secretKey;
    private final String sessionToken;
    private final DateTime expiration;

    public AmazonCredentials(String accessKeyId, String secretKey, String sessionToken) {
        // Without an explicit expiry, the credentials count as valid for 3000 seconds (50 minutes)
        // from construction.
        this(accessKeyId, secretKey, sessionToken, DateTime.now().plusSeconds(3000));
    }

    public AmazonCredentials(String accessKeyId, String secretKey, String sessionToken, DateTime expiration) {
        Preconditions.checkNotNull(accessKeyId);
        Preconditions.checkNotNull(secretKey);
        Preconditions.checkNotNull(sessionToken);
        Preconditions.checkNotNull(expiration);

        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.expiration = expiration;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public boolean isExpired() {
        // True once the expiry instant lies in the past.
        return expiration.isBeforeNow();
    }
}
