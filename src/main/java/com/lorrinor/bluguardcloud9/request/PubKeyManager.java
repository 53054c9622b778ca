/*
 * Acts as an X509 trust manager whose server check rejects a null or empty certificate chain and
 * otherwise hands the chain and auth type to the platform's default X509 trust manager. That
 * manager throws CertificateException when the chain does not validate, and it is looked up afresh
 * on every server check.
 */
package com.lorrinor.bluguardcloud9.request;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PubKeyManager implements X509TrustManager {
    public PubKeyManager() {}

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A null or empty chain fails before any trust store is loaded, with an unchecked
        // IllegalArgumentException rather than a CertificateException.
        if (chain == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }


        if (chain.length <= 0) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        // validate the chain against the platform's trusted CAs
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * Passing a null KeyStore makes the factory load the system's default trusted CAs, and the
     * first X509TrustManager it returns is used; lookup failures are rewrapped as
     * CertificateException so callers see one exception type.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }
}
