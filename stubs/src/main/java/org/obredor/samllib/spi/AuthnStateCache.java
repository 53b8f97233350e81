/*
 * Replacement for the maker's SAML service-provider library: where the library keeps the IDs of
 * the requests it sent (AuthnRequests and LogoutRequests) until the answer comes back. An entry
 * expires after about 30 minutes and can be consumed once; an answer whose InResponseTo is not
 * found is refused.
 */
package org.obredor.samllib.spi;

import com.kantegasso.servlet.http.HttpServletResponseFacade;

public interface AuthnStateCache {

    /**
     * Records a request that is about to be sent. The response is the one that sends the browser
     * to the IdP, so an implementation bound to the browser can set its cookie on it.
     */
    void storeRequestId(String requestId, HttpServletResponseFacade response);

    /** True, once, when the ID was stored and has not expired; the entry is then gone. */
    boolean consumeRequestId(String requestId);
}
