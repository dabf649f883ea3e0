/*
 * Passes every X509TrustManager call unchanged to a wrapped trust manager. It gives subclasses a
 * base where they can override single checks and keep the delegate's behaviour for the others.
 */
package com.sellerio.lib.androidex;

import com.sellerio.sdk.utils.Preconditions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Implementation of {@link X509TrustManager} delegating to another one.
 */
public class DelegatingTrustManager implements X509TrustManager {
    private final X509TrustManager delegate;

    public DelegatingTrustManager(X509TrustManager delegate) {
        // Rejects a null delegate at construction, so the forwarding methods never have to handle
        // one.
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }
}
