/*
 * What single logout needs from the host product: where the browser returns once the IdP has
 * logged it out, how the logout start is reached (with an XSRF token where the product wants one),
 * and how the IdP session kept in the signed cookie is put back into the HTTP session.
 */
package org.obredor.atlaskerb.saml.logout;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public interface SingleLogoutAppHelper {

    /** Redirects to the product's logout with slo=finished, so it runs without being intercepted again. */
    void dispatchToLogoutConfirmed(HttpServletRequestFacade req, HttpServletResponseFacade res, String idpId) throws IOException;

    /** False when the product wants an XSRF token on the logout start and the request lacks a valid one. */
    boolean optionallyValidateXsrfToken(HttpServletRequestFacade req, HttpServletResponseFacade res);

    /** The XSRF parameter name and the session's token; empty when there is none. */
    Optional<Pair<String, String>> getStoredXsrfToken(HttpServletRequestFacade req, HttpServletResponseFacade res, boolean create);

    /** Sends the browser to the SP's logout start for the IdP. */
    void initiateLogout(HttpServletRequestFacade req, HttpServletResponseFacade res, String idpId) throws IOException;

    /** The IdP id from a validly signed IdP session cookie, its data put into the session; null without one. */
    String getIdpSessionIdFromCookieAndSetInSession(HttpServletRequestFacade req, HttpServletResponseFacade res);

    /** The context-relative address the browser returns to after logging out with the protocol. */
    String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade res, Protocol protocol);
}
