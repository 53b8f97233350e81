/*
 * The settings of one SAML identity provider: where to send users (the SSO URL and whether to use
 * the POST binding), its single logout URL, the certificates its signatures are checked with (DER
 * bytes), its entity ID, and where and how its metadata is fetched (the metadata URL, a pinned TLS
 * certificate fingerprint, automatic refresh), and whether assertions must come encrypted.
 */
package org.obredor.atlaskerb.saml;

import java.util.ArrayList;
import java.util.List;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

public class SamlIdpConfiguration extends IdpConfiguration {

    private String idpUrl;
    private boolean usePostBinding;
    private String idpSingleLogoutServiceURL;
    private List<byte[]> signingCerts = new ArrayList<>();
    private String idpEntityId;
    private String metadataUrl;
    private String tlsFingerprint;
    private boolean autoRefreshMetadataEnabled;
    private boolean encryptedAssertionsRequired;

    public String getIdpURL() {
        return idpUrl;
    }

    public boolean isUsePostBinding() {
        return usePostBinding;
    }

    public String getSingleLogoutServiceURL() {
        return idpSingleLogoutServiceURL;
    }

    public List<byte[]> getSigningCerts() {
        return signingCerts;
    }

    public String getIdpEntityId() {
        return idpEntityId;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }

    /** The SHA-1 fingerprint of the certificate the metadata host must present, or null. */
    public String getTlsFingerprint() {
        return tlsFingerprint;
    }

    public boolean isAutoRefreshMetadataEnabled() {
        return autoRefreshMetadataEnabled;
    }

    /** Responses must carry their assertions encrypted. */
    public boolean isEncryptedAssertionsRequired() {
        return encryptedAssertionsRequired;
    }
}
