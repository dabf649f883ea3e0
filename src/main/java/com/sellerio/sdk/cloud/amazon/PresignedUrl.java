/*
 * Builds S3 query-string-authenticated URLs signed with HMAC-SHA1. Method, content type, expiry,
 * session token, bucket and path form a string to sign. getSignedUri appends the token, access key
 * id, expiry and Base64 signature as query parameters. fromUri rebuilds a GET instance from a
 * virtual-hosted S3 URL, and getUnsignedUri gives the bare object URL. The expiry is fixed at
 * construction, so every signature made from one instance carries the same Expires value.
 */
package com.sellerio.sdk.cloud.amazon;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.sellerio.sdk.utils.Preconditions;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTime;

public class PresignedUrl {

    private final String method;
    private final String bucket;
    private final String path;
    private final String contentType;
    private final long expiresAt;

    public PresignedUrl(String method, String bucket, String path, String contentType) {
        Preconditions.checkState(!TextUtils.isEmpty(method));
        Preconditions.checkState(!TextUtils.isEmpty(bucket));
        Preconditions.checkState(!TextUtils.isEmpty(path) && path.startsWith("/"));
        Preconditions.checkNotNull(contentType);

        this.method = method;
        this.bucket = bucket;
        this.path = path;
        this.contentType = contentType;

        // The expiry is 15 minutes ahead, in whole Unix seconds: an instance built at
        // 1,000,000,000,000 ms gets 1,000,000,900.
        this.expiresAt = DateTime.now().plusSeconds(15 * 60).getMillis() / 1000L;
    }

    public static PresignedUrl fromUri(Uri uri) {
        String host = uri.getHost();

        String endpoint = ".s3.amazonaws.com";
        // Only virtual-hosted names match: host "shop.s3.amazonaws.com" yields bucket "shop",
        // while path-style "s3.amazonaws.com" and regional hosts return null.
        if (host == null || !host.endsWith(endpoint)) {
            return null;
        }

        String bucket = host.substring(0, host.length() - endpoint.length());
        String path = uri.getPath();

        // The empty content type fits GET requests, which send no Content-Type. Only host and path
        // are kept, so any query string on the input is dropped.
        return new PresignedUrl("GET", bucket, path, "");
    }

    public Uri getUnsignedUri() {
        return Uri.parse("https://" + bucket + ".s3.amazonaws.com" + path);
    }

    public Uri getSignedUri(AmazonCredentials credentials) {
        String signature;
        try {
            signature = computeSignature(credentials);
        }
        catch (GeneralSecurityException e) {
            // Signing failures surface unchecked, so callers need not declare
            // GeneralSecurityException.
            throw new RuntimeException(e);
        }

        return getUnsignedUri().buildUpon()
                .appendQueryParameter("x-amz-security-token", credentials.getSessionToken())
                .appendQueryParameter("AWSAccessKeyId", credentials.getAccessKeyId())
                .appendQueryParameter("Expires", String.valueOf(expiresAt))
                .appendQueryParameter("Signature", signature)
                .build();
    }

    private String computeSignature(AmazonCredentials credentials) throws GeneralSecurityException {
        String toSign = buildStringToSign(credentials);
        return hmacSha1(toSign, credentials.getSecretKey());
    }

    private String hmacSha1(final String data, final String key) throws GeneralSecurityException {
        Charset charset = Charset.forName("UTF-8");
        byte[] dataBytes = data.getBytes(charset);
        byte[] keyBytes = key.getBytes(charset);

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(keyBytes, "HmacSHA1"));
        byte[] signature = mac.doFinal(dataBytes);
        return new String(Base64.encode(signature, Base64.NO_WRAP), charset);
    }

    private String buildStringToSign(AmazonCredentials credentials) {

        // Lines are method, an empty Content-MD5, content type, expiry, the token header and
        // "/bucket/path". For example PUT, "image/jpeg", 1000000900, token T, bucket "shop", path
        // "/a.jpg" give "PUT\n\nimage/jpeg\n1000000900\nx-amz-security-token:T\n/shop/a.jpg".
        return method + "\n" +
                "\n" +
                contentType + "\n" +
                expiresAt + "\n" +
                "x-amz-security-token:" + credentials.getSessionToken() + "\n" +
                "/" + bucket + path;
    }
}
