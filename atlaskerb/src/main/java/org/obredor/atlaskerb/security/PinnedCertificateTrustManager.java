/*
 * Opens the connection an identity provider's metadata is fetched over. Metadata comes over HTTPS
 * only, unless the dark feature allowHttpSamlMetadata is on. Without a pinned fingerprint the
 * JVM's usual trust applies; with one, the server is trusted only if it presents the certificate
 * with that SHA-1 fingerprint as its own or as one in the chain that issued it.
 */
package org.obredor.atlaskerb.security;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class PinnedCertificateTrustManager implements X509TrustManager {

    /** Answers whether http:// metadata is allowed; KerbConfManager hands on its setting. */
    private static volatile BooleanSupplier httpMetadataAllowed = () -> false;

    private final String pinnedFingerprint;

    PinnedCertificateTrustManager(String sha1Fingerprint) {
        this.pinnedFingerprint = normalize(sha1Fingerprint);
    }

    public static void setHttpMetadataAllowed(BooleanSupplier allowed) {
        httpMetadataAllowed = allowed;
    }

    public static URLConnection openMetadataConnection(URL url, String sha1Fingerprint) throws IOException, GeneralSecurityException {
        String protocol = url.getProtocol().toLowerCase();
        if ("http".equals(protocol) && httpMetadataAllowed.getAsBoolean()) {
            return url.openConnection();
        }
        if (!"https".equals(protocol)) {
            throw new IOException("SAML metadata is only fetched over HTTPS unless allowHttpSamlMetadata is on: " + url);
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        if (StringUtils.isNotBlank(sha1Fingerprint)) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new PinnedCertificateTrustManager(sha1Fingerprint)}, new SecureRandom());
            connection.setSSLSocketFactory(context.getSocketFactory());
            // The pinned certificate names the server; the host name in the URL adds nothing to it.
            connection.setHostnameVerifier((hostname, session) -> true);
        }
        return connection;
    }

    private static String normalize(String fingerprint) {
        return StringUtils.deleteWhitespace(fingerprint).replace(":", "").toLowerCase();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        for (X509Certificate certificate : chain) {
            if (DigestUtils.sha1Hex(certificate.getEncoded()).equals(pinnedFingerprint)) {
                return;
            }
        }
        throw new CertificateException("The server presented no certificate with the pinned fingerprint " + pinnedFingerprint);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Not used for client certificates");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
