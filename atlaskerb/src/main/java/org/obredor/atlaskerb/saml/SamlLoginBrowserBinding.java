/*
 * Binds a SAML login to the browser that started it. When the base URL is https (and the dark
 * feature allowSamlLoginWithoutBrowserBinding is off), the login start gives the browser a random
 * token in a SameSite=None cookie and keeps the AuthnRequest ID together with that token, so the
 * response is only accepted from a browser that carries the same token: one sent from elsewhere,
 * or without the cookie, answers a request that looks unknown.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.sal.api.ApplicationProperties;
import com.kantegasso.servlet.http.CookieFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.samllib.spi.AuthnStateCache;

public final class SamlLoginBrowserBinding {

    static final String COOKIE_NAME = "ksso.saml.browser.binding";
    private static final SecureRandom RANDOM = new SecureRandom();

    private SamlLoginBrowserBinding() {
    }

    /** Browsers only send SameSite=None cookies over https, so the binding needs an https base URL. */
    public static boolean isRequired(KerbConfManager kerbConfManager, ApplicationProperties applicationProperties) {
        return !kerbConfManager.isAllowSamlLoginWithoutBrowserBinding() && HttpUrlUtils.applicationUsesHttps(applicationProperties);
    }

    /** The shared store, with each request ID kept and looked up together with this browser's token. */
    public static AuthnStateCache bound(AuthnStateCache shared, HttpServletRequestFacade req) {
        return new AuthnStateCache() {
            @Override
            public void storeRequestId(String requestId, HttpServletResponseFacade response) {
                String token = token(req);
                if (token == null) {
                    byte[] bytes = new byte[24];
                    RANDOM.nextBytes(bytes);
                    token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                }
                // The servlet API has no SameSite, so the cookie is written as a header.
                response.addHeader("Set-Cookie", COOKIE_NAME + "=" + token + "; Path=" + req.getContextPath()
                        + "/; Secure; HttpOnly; SameSite=None");
                shared.storeRequestId(requestId + "#" + token, response);
            }

            @Override
            public boolean consumeRequestId(String requestId) {
                String token = token(req);
                return token != null && shared.consumeRequestId(requestId + "#" + token);
            }
        };
    }

    public static boolean hasToken(HttpServletRequest req) {
        return token(HttpServletRequestFacade.of(req)) != null;
    }

    private static String token(HttpServletRequestFacade req) {
        CookieFacade[] cookies = req.getCookiesKsso();
        for (CookieFacade cookie : cookies == null ? new CookieFacade[0] : cookies) {
            if (COOKIE_NAME.equals(cookie.getName()) && StringUtils.isNotBlank(cookie.getValue())) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
