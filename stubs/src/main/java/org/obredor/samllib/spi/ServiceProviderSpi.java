/*
 * Replacement for the maker's SAML service-provider library: what the plug-in supplies for one
 * identity provider. The library asks it for addresses, names, keys, caches and the AuthnRequest
 * to send, and hands it the outcome of a login or a logout (see ServiceProvider).
 */
package org.obredor.samllib.spi;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import obredor.shaded.org.opensaml.saml.saml2.core.AuthnRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.LogoutRequest;
import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.storage.ReplayCache;
import obredor.shaded.org.opensaml.xmlsec.signature.Signature;

import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlLogoutValidationResult;
import org.obredor.samllib.validation.SamlResponseValidationResult;

public interface ServiceProviderSpi {

    /** The IdP's id in the plug-in; put into the session identification. */
    String getIdentityProviderId();

    /** Remembers accepted Response and Assertion IDs. */
    ReplayCache getReplayCache();

    /** Outstanding request IDs for this request's browser. */
    AuthnStateCache getAuthnStateCache(HttpServletRequestFacade req);

    /** The IdP's single sign-on URL. */
    String getIdpDestination(HttpServletRequestFacade req);

    /** The assertion consumer service URL: the expected Destination and Recipient. */
    String getACSLocation(HttpServletRequestFacade req);

    /** This SP's single logout URL: the expected Destination of logout messages. */
    String getLogoutLocation(HttpServletRequestFacade req);

    /** This SP's entity ID: the Issuer of what it sends and the Audience it expects. */
    String getIssuerName(HttpServletRequestFacade req);

    /** The Issuer the IdP's messages must carry; null accepts any. */
    String getExpectedIdpIssuer();

    /** Signs outgoing messages and decrypts encrypted assertions; null sends them unsigned. */
    Credential getSigningCredential();

    String nextSamlRequestId();

    /** Keys that may have made this signature; an empty list means the signer is not trusted. */
    List<Credential> getIdentityProviderCredentials(Signature signature);

    /** Every trusted IdP key, for signatures that name no key (HTTP-Redirect binding). */
    List<Credential> getAllIdentityProviderCredentials();

    /** A complete, unsigned AuthnRequest with its ID set. */
    AuthnRequest buildAuthnRequest(HttpServletRequestFacade req);

    /** The SAML session of the logged-in user, for a LogoutRequest. */
    Optional<SAMLSessionIdentification> getSessionIdentification(HttpServletRequestFacade req);

    /** How closely an IdP's LogoutRequest must name the local session. */
    SAMLSessionIdentification.ValidationPolicy getSessionIdentificationValidationPolicy();

    /** Writes the answer to a response that failed validation. */
    void responseValidationFailed(SamlResponseValidationResult result) throws IOException;

    void renderNotFound(HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException;

    /** Finishes the login of a response that passed validation (it may still refuse it). */
    void responseValidationSucceded(SamlResponseValidationResult result, HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException;

    /** The IdP confirmed the logout this SP started. */
    void logoutSuccess(SamlLogoutValidationResult result) throws IOException;

    /** Ends the local session. */
    void invalidateSession(HttpServletRequestFacade req, HttpServletResponseFacade res);

    /** A logout message failed validation, or a logout could not be started. */
    void logoutFailed(SamlLogoutValidationResult result) throws IOException;

    /** The longest time, in milliseconds, since a received message or assertion was issued. */
    int getIssueInstantLifeTimeMs();

    boolean isForceAuthn(HttpServletRequestFacade req);

    String getRelayState(HttpServletRequestFacade req, LogoutRequest logoutRequest);

    /** Called once per login start, after the request's ID is set. */
    String getRelayState(HttpServletRequestFacade req, AuthnRequest authnRequest);

    boolean isEncryptedAssertionsRequired();

    boolean isMultipleAssertionsAllowed();

    /** Whether RSA 1.5 key transport and CBC block ciphers are accepted in encrypted assertions. */
    boolean isWeakEncryptionAlgorithmsAllowed();

    boolean isSingleLogoutEnabled();

    /** The IdP's single logout URL. */
    String getIdpSingleLogoutServiceURL();
}
