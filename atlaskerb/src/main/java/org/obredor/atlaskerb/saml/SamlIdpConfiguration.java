/*
 * The settings of one SAML identity provider: where to send users (the SSO URL and whether to use
 * the POST binding), its single logout URL, the certificates its signatures are checked with (DER
 * bytes), its entity ID, and where and how its metadata is fetched (the metadata URL, a pinned TLS
 * certificate fingerprint, automatic refresh), and how logins and logouts with it go: the SP
 * issuer, the requested authentication context and NameID policy, encrypted assertions, unsolicited
 * responses, the address after single logout and how an IdP's LogoutRequest is matched.
 */
package org.obredor.atlaskerb.saml;

import java.util.ArrayList;
import java.util.List;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.samllib.validation.SAMLSessionIdentification;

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
    // Login and logout settings.
    private IssuerPolicy issuerPolicy = IssuerPolicy.DEFAULT;
    private String issuer;
    private RequestedAuthnContextPolicy requestedAuthnContextPolicy = RequestedAuthnContextPolicy.DEFAULT;
    private RequestedAuthnContextComparison requestedAuthnContextComparison = RequestedAuthnContextComparison.EXACT;
    private String authnContextClassRef = "";
    private AllowCreate allowCreate = AllowCreate.TRUE;
    private NameIdFormat nameIdFormat = NameIdFormat.UNSPECIFIED;
    private String customNameIdFormat;
    private boolean rejectUnsolicitedResponses;
    private boolean instantLoginUrlInSession;
    private String singleLogoutReturnURL;
    private SAMLSessionIdentification.ValidationPolicy sessionIdentificationValidationPolicy;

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

    /** CUSTOM sends getIssuer as this SP's entity ID; DEFAULT sends the SP's login address. */
    public IssuerPolicy getIssuerPolicy() {
        return issuerPolicy;
    }

    public String getIssuer() {
        return issuer;
    }

    public RequestedAuthnContextPolicy getRequestedAuthnContextPolicy() {
        return requestedAuthnContextPolicy;
    }

    public RequestedAuthnContextComparison getRequestedAuthnContextComparison() {
        return requestedAuthnContextComparison;
    }

    /** The custom authentication context class references, one a line. */
    public String getAuthnContextClassRef() {
        return authnContextClassRef;
    }

    public AllowCreate getAllowCreate() {
        return allowCreate;
    }

    public NameIdFormat getNameIdFormat() {
        return nameIdFormat;
    }

    public String getCustomNameIdFormat() {
        return customNameIdFormat;
    }

    /** IdP-initiated logins (responses answering no request) are refused. */
    public boolean isRejectUnsolicitedResponses() {
        return rejectUnsolicitedResponses;
    }

    /** A target address kept in the session wins over the relay state after login. */
    public boolean isInstantLoginUrlInSession() {
        return instantLoginUrlInSession;
    }

    /** Where the browser goes after single logout; blank for the host's logout-confirmed page. */
    public String getSingleLogoutReturnURL() {
        return singleLogoutReturnURL;
    }

    /** How an IdP's LogoutRequest must name the session; null for the library's default. */
    public SAMLSessionIdentification.ValidationPolicy getSessionIdentificationValidationPolicy() {
        return sessionIdentificationValidationPolicy;
    }

    public enum IssuerPolicy {
        DEFAULT, CUSTOM
    }

    /** DEFAULT asks for PasswordProtectedTransport, EXACT. */
    public enum RequestedAuthnContextPolicy {
        DEFAULT, DO_NOT_SEND, CUSTOM
    }

    public enum RequestedAuthnContextComparison {
        EXACT, MINIMUM, MAXIMUM, BETTER
    }
}
