/*
 * Builds a TLS SSLContext that trusts the certificate bundled as the certificate.crt asset. The
 * certificate is parsed as X.509, put as the only entry of an empty keystore, and fed to the
 * platform's default TrustManagerFactory. Each resulting X.509 trust manager is then wrapped in a
 * PinnedTrustManager with that certificate. Checked failures are rethrown wrapped in a
 * RuntimeException, and runtime exceptions pass through unchanged.
 */
package com.sellerio.lib.core;

import android.content.res.AssetManager;

import com.sellerio.lib.androidex.PinnedTrustManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslContextFactory {

    public static SSLContext createSslContext(AssetManager am) {
        try {
            InputStream certificateInput = am.open("certificate.crt");
            X509Certificate certificate;
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                certificate = (X509Certificate) certificateFactory.generateCertificate(certificateInput);
            } finally {
                certificateInput.close();
            }

            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore; KeyStore refuses setCertificateEntry
            // until it has been loaded.
            keystore.load(null, null);
            keystore.setCertificateEntry("primary", certificate);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keystore);

            // wrap every X.509 trust manager so that it is pinned to the bundled certificate
            TrustManager[] trustManagers = tmf.getTrustManagers();
            for (int i = 0;i < trustManagers.length; i++) {
                TrustManager trustManager = trustManagers[i];
                if (trustManager instanceof X509TrustManager) {
                    X509TrustManager source = (X509TrustManager) trustManager;
                    trustManagers[i] = new PinnedTrustManager(source, certificate);
                }
            }

            SSLContext ctx = SSLContext.getInstance("TLS");
            // No key managers means no client certificate is offered; a null SecureRandom selects
            // the default source.
            ctx.init(null, trustManagers, null);
            return ctx;
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

}
