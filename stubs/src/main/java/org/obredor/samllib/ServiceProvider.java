/*
 * Replacement for the maker's SAML service-provider library: the entry point a servlet calls to
 * run one SP endpoint for one request. The path's last segment picks the endpoint: ".../login"
 * starts a login (an AuthnRequest sent by HTTP-Redirect or HTTP-POST), or is the assertion
 * consumer service when a SAMLResponse is posted to it; ".../logout" starts single logout with
 * action=init, takes the IdP's LogoutResponse (SAMLResponse) or answers its LogoutRequest
 * (SAMLRequest). Everything else gets the SPI's not-found page.
 */
package org.obredor.samllib;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;

import obredor.shaded.org.opensaml.saml.saml2.core.AuthnRequest;

import org.obredor.samllib.spi.ServiceProviderSpi;

public final class ServiceProvider {

    private ServiceProvider() {
    }

    /**
     * Runs the SP endpoint the request is for, with the SPI of the IdP the path names.
     * usePostBinding sends the AuthnRequest by HTTP-POST (a self-submitting form) instead of
     * HTTP-Redirect; logout messages always go by HTTP-Redirect.
     */
    public static void service(ServiceProviderSpi spi, boolean usePostBinding, HttpServletRequestFacade req,
            HttpServletResponseFacade res) throws IOException {
        SamlInit.ensureInitialized();
        String path = req.getRequestURI() == null ? "" : req.getRequestURI();
        if (path.endsWith("/login")) {
            if (req.getParameter("SAMLResponse") != null && "POST".equalsIgnoreCase(req.getMethod())) {
                new ResponseValidator(spi, req, res).run();
            } else {
                startLogin(spi, usePostBinding, req, res);
            }
        } else if (path.endsWith("/logout")) {
            SingleLogout logout = new SingleLogout(spi, req, res);
            if (req.getParameter("SAMLResponse") != null) {
                logout.handleLogoutResponse();
            } else if (req.getParameter("SAMLRequest") != null) {
                logout.handleLogoutRequest();
            } else if ("init".equals(req.getParameter("action"))) {
                logout.start();
            } else {
                spi.renderNotFound(req, res);
            }
        } else {
            spi.renderNotFound(req, res);
        }
    }

    /** Builds the AuthnRequest, asks for its relay state, records its ID, signs and sends it. */
    private static void startLogin(ServiceProviderSpi spi, boolean usePostBinding, HttpServletRequestFacade req,
            HttpServletResponseFacade res) throws IOException {
        AuthnRequest authnRequest = spi.buildAuthnRequest(req);
        String relayState = spi.getRelayState(req, authnRequest);
        spi.getAuthnStateCache(req).storeRequestId(authnRequest.getID(), res);
        String destination = authnRequest.getDestination() != null ? authnRequest.getDestination() : spi.getIdpDestination(req);
        if (usePostBinding) {
            SamlBindings.sendPost(authnRequest, "SAMLRequest", destination, relayState, spi.getSigningCredential(), res);
        } else {
            SamlBindings.sendRedirect(authnRequest, "SAMLRequest", destination, relayState, spi.getSigningCredential(), res);
        }
    }
}
