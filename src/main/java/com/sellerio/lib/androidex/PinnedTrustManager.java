/*
 * Accepts a server chain only when walking it from index 0 reaches a certificate equal to the
 * pinned one. Each link on the way must be currently valid and signed by the next certificate's
 * key.
 */
package com.sellerio.lib.androidex;

import com.sellerio.sdk.utils.Preconditions;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * {@link javax.net.ssl.X509TrustManager} implementation that checks the server chain
 * against a pinned certificate.
 */
public class PinnedTrustManager extends DelegatingTrustManager {
    private final X509Certificate pinnedCertificate;

    public PinnedTrustManager(X509TrustManager delegate, X509Certificate pinnedCertificate) {
        super(delegate);
        this.pinnedCertificate = Preconditions.checkNotNull(pinnedCertificate);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // the chain is trusted only if it leads from the server certificate, through
        // correctly signed certificates, to the pinned certificate
        if (x509Certificates != null) {
            // Example: for [leaf, intermediate, root] with root pinned, the leaf is verified by
            // the intermediate's key, the intermediate by the root's key, and the root matches.
            for (int i = 0; i < x509Certificates.length; i++) {
                X509Certificate certificate = x509Certificates[i];
                if (certificate == null) {
                    // A null entry ends the walk, and control falls through to the mismatch
                    // exception.
                    break;
                }
                // Throws a CertificateException subclass if the current time is outside the
                // certificate's validity period.
                certificate.checkValidity();
                if (pinnedCertificate.equals(certificate)) {
                    return;
                }
                if (i + 1 >= x509Certificates.length || x509Certificates[i + 1] == null) {
                    break;
                }
                verifyIssuedBy(certificate, x509Certificates[i + 1]);
            }
        }
        // Also reached for a null or empty chain.
        throw new CertificateException("Server certificate does not match the pinned certificate");
    }

    private static void verifyIssuedBy(X509Certificate certificate, X509Certificate issuer) throws CertificateException {
        try {
            certificate.verify(issuer.getPublicKey());
        } catch (CertificateException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            // Other signature failures, such as an unknown algorithm or a bad key, are wrapped so
            // that only CertificateException leaves the method.
            throw new CertificateException(e);
        }
    }
}
