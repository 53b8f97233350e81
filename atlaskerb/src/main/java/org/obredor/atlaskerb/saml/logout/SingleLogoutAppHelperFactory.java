/*
 * Picks, once at construction, a logout helper that matches the host application's display name,
 * and hands it out through getInstance for the single logout filter. All helpers extend
 * DefaultLogoutHelper. Its initiateLogout redirects to the SAML logout servlet for one IdP and can
 * append an XSRF token. Its getIdpSessionIdFromCookieAndSetInSession decodes a signed IdP session
 * cookie into session attributes. Each subclass supplies the URL the browser returns to once
 * single logout is done. The Jira helper also consumes a one-shot cookie holding a service desk
 * login path, which changes both its XSRF check and its return URL.
 */
package org.obredor.atlaskerb.saml.logout;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.kantegasso.servlet.http.CookieFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SingleLogoutAppHelperFactory {
    private static final Logger log = LoggerFactory.getLogger(SingleLogoutAppHelperFactory.class);

    private final XsrfTokenAccessor xsrfTokenAccessor;
    private final XsrfTokenValidator xsrfTokenValidator;
    private final IdpConfManager idpConfManager;
    /**
     * Fixed for the factory's lifetime, and every caller shares this one helper; the inner helper
     * classes read the factory's accessor, validator and configuration fields through it.
     */
    private final SingleLogoutAppHelper instance;
    private final ApplicationProperties applicationProperties;

    @Inject
    public SingleLogoutAppHelperFactory(
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport XsrfTokenAccessor xsrfTokenAccessor,
            @ComponentImport XsrfTokenValidator xsrfTokenValidator,
            IdpConfManager idpConfManager) {
        this.applicationProperties = applicationProperties;
        this.xsrfTokenAccessor = xsrfTokenAccessor;
        this.xsrfTokenValidator = xsrfTokenValidator;
        this.idpConfManager = idpConfManager;

        // Matching is a case-insensitive substring test checked in order, so a display name
        // containing several keywords gets the first match. Any other name throws
        // IllegalStateException, so the component is never created.
        String dn = applicationProperties.getDisplayName().toLowerCase();
        if (dn.contains("jira")) {
            instance = new JiraLogoutHelper();
        } else if (dn.contains("confluence")) {
            instance = new ConfluenceLogoutHelper();
        } else if (dn.contains("bitbucket")) {
            instance = new BitbucketLogoutHelper();
        } else if (dn.contains("bamboo")) {
            instance = new BambooLogoutHelper();
        } else {
            throw new IllegalStateException("This plugin does not work on " + applicationProperties.getDisplayName());
        }
    }

    public SingleLogoutAppHelper getInstance(){
        return instance;
    }

    /**
     * Sends an expiring replacement only when the request carries the named cookie, so a response
     * to a request without it is left unchanged. The replacement has an empty value, max age 0 and
     * the context-root path the filter uses when setting the cookie, so the browser overwrites and
     * drops it. Only the first match is handled.
     */
    protected void removeCookie(HttpServletRequestFacade req, HttpServletResponseFacade res, String cookieName) {
        CookieFacade[] cookies = req.getCookiesKsso();
        if (cookies != null) {
            for (CookieFacade cookie : cookies) {
                if (cookie.getName().equals(cookieName)) {
                    CookieFacade delCookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, cookieName, "");
                    delCookie.setMaxAge(0);
                    delCookie.setPath(req.getContextPath() + "/");
                    res.addCookie(delCookie);
                    break;
                }
            }
        }
    }

    /**
     * useXsrf decides whether initiateLogout appends the XSRF token to the logout-init URL; of the
     * helpers here, only JiraLogoutHelper passes true.
     */
    abstract class DefaultLogoutHelper implements SingleLogoutAppHelper {
        private final boolean useXsrf;

        DefaultLogoutHelper(boolean useXsrf) {
            this.useXsrf = useXsrf;
        }

        @Override
        public void dispatchToLogoutConfirmed(HttpServletRequestFacade req, HttpServletResponseFacade res, String idpId) throws IOException {
            // The subclass return path is relative to the web application, so the context path
            // goes in front. For example, context /app with the BitbucketLogoutHelper path gives
            // /app/j_atl_security_logout?slo=finished&noredirect.
            res.sendRedirect(req.getContextPath() + getDefaultLogoutReturnUrl(req, res, Protocol.SAML));
        }

        @Override
        public boolean optionallyValidateXsrfToken(HttpServletRequestFacade req, HttpServletResponseFacade res) {
            // By default every request is accepted without checking a token; only JiraLogoutHelper
            // overrides this.
            return true;
        }

        @Override
        public Optional<Pair<String, String>> getStoredXsrfToken(HttpServletRequestFacade req, HttpServletResponseFacade res, boolean create) {
            String param = xsrfTokenValidator.getXsrfParameterName();
            String value = xsrfTokenAccessor.getXsrfToken(req, res, create);
            // A pair is returned only when both the parameter name and the token are non-null, so
            // a missing token that create does not make gives an empty Optional. Callers that need
            // a token turn that empty result into a RuntimeException.
            return (param != null && value != null) ? Optional.of(Pair.of(param, value)) : Optional.empty();
        }

        @Override
        public void initiateLogout(HttpServletRequestFacade req, HttpServletResponseFacade res, String idpId) throws IOException {
            // For example, context /app and IdP id abc give
            // /app/plugins/servlet/no.obredor.saml/sp/abc/logout?action=init. When useXsrf is set,
            // &name=token is added, with the token URL-encoded.
            String url = String.format("%s/plugins/servlet/no.obredor.saml/sp/%s/logout?action=init", req.getContextPath(), idpId);
            if (useXsrf) {
                // A missing token stops the logout with a RuntimeException before any redirect is
                // sent.
                Pair<String, String> xsrfToken = getStoredXsrfToken(req, res, false).orElseThrow(() ->
                        new RuntimeException("Could not find required XSRF token"));
                url += String.format("&%s=%s", xsrfToken.getKey(), HttpUrlUtils.urlEncode(xsrfToken.getValue()));
            }
            res.sendRedirect(url);
        }

        @Override
        public String getIdpSessionIdFromCookieAndSetInSession(HttpServletRequestFacade req, HttpServletResponseFacade res) {
            // Stays null when the cookie is absent or its signature does not verify, and then the
            // session is not touched.
            String idpConfigId = null;
            String cookieValue = getSignedIdpSessionData(req);
            if (cookieValue != null) {
                // The verified value is Base64 text of the form idpId#sessionId or
                // idpId#sessionId#extra. For example, a#b#c gives IdP id a, session key b and
                // extra c. a#b#c#d gives extra c#d, because only the first two separators split.
                String value = new String(Base64.getDecoder().decode(cookieValue.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                idpConfigId = StringUtils.substringBefore(value, "#");
                String sessId = StringUtils.substringAfter(value, "#");
                if (sessId.contains("#")) {
                    String thirdPart = StringUtils.substringAfter(sessId, "#");
                    // The extra part is sorted by trying to parse it as SAML session
                    // identification JSON. If that works, it is stored where the filter's
                    // logout-page branch reads it; any exception instead stores it as the OIDC ID
                    // token attribute.
                    try {
                        SessionIdentificationHelper.fromJson(thirdPart);
                        req.getSession().setAttribute("ksso.saml.session.identification", thirdPart);
                    } catch (Exception e) {
                        req.getSession(true).setAttribute("ksso.oidc.idtoken", thirdPart);
                    }
                    sessId = StringUtils.substringBefore(sessId, "#");
                }
                // The session key is stored even when empty: a value with no separator, such as
                // abc, gives IdP id abc and an empty session key.
                req.getSession(true).setAttribute("ksso.idp.id.session.key", sessId);
            }
            return idpConfigId;
        }

        private String getSignedIdpSessionData(HttpServletRequestFacade req) {
            String cookieValue = getCookieValue(req, "ksso_idp_session_data");
            if (cookieValue == null) {
                return null;
            }
            // Checks the signature with the IdP-session cookie key held by IdpConfManager; a null
            // result means the cookie is treated as absent.
            String signedData = IdpSessionDataCookie.verify(cookieValue, idpConfManager.getIdpSessionDataCookieKey());
            if (signedData == null) {
                log.debug("Ignoring {} cookie without a valid signature", "ksso_idp_session_data");
            }
            return signedData;
        }

        /**
         * The first cookie with exactly this name wins; returns null when the request has no
         * cookies or none by that name.
         */
        protected String getCookieValue(HttpServletRequestFacade req, String cookieName) {
            CookieFacade[] cookies = req.getCookiesKsso();
            if (cookies != null) {
                for (CookieFacade cookie : cookies) {
                    if (cookie.getName().equals(cookieName)) {
                        return cookie.getValue();
                    }
                }
            }
            return null;
        }

        @Override
        public abstract String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade res, Protocol protocol);
    }

    class JiraLogoutHelper extends DefaultLogoutHelper {
        JiraLogoutHelper() {
            super(true);
        }

        private String getJsmLogoutReturnPath(HttpServletRequestFacade req) {
            // Gives the stored path only if it still matches the service desk login pattern, so a
            // cookie with any other value counts as absent.
            return SingleLogoutFilter.jsmLogoutReturnPath(getCookieValue(req, SingleLogoutFilter.SINGLE_LOGOUT_JSM_URL));
        }

        @Override
        public boolean optionallyValidateXsrfToken(HttpServletRequestFacade req, HttpServletResponseFacade res) {
            // For a JSM logout, the XSRF token is not verified.
            return getJsmLogoutReturnPath(req) != null || xsrfTokenValidator.validateFormEncodedToken(req);
        }

        @Override
        public String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade res, Protocol protocol) {
            // Read before the cookie is deleted. The deletion happens on every call whatever the
            // branch, so a stored path shapes only this one return.
            String jsmLogoutUrl = getJsmLogoutReturnPath(req);
            removeCookie(req, res, SingleLogoutFilter.SINGLE_LOGOUT_JSM_URL);
            if (jsmLogoutUrl != null) {
                // For example, /servicedesk/customer/portal/1/user/login gives destination
                // /servicedesk/customer/portal/1. The returned URL is the full login path followed
                // by ?nokerberos&destination=, the soft-encoded destination and
                // &slo=finished&logout=true&noredirect.
                String dest = StringUtils.substringBefore(jsmLogoutUrl, "/user/login");
                return jsmLogoutUrl + String.format("?nokerberos&destination=%s&slo=finished&logout=true&noredirect", HttpUrlUtils.softUrlEncode(dest));
            } else if (protocol == Protocol.SAML) {
                // SAML returns go through the logout action, which needs the stored XSRF token in
                // its query; any other protocol lands on the login page without a token.
                Pair<String, String> token = getStoredXsrfToken(req, res, true).orElseThrow(() ->
                        new RuntimeException("Couldn't get required stored XSRF token"));
                return String.format("/Logout!default.jspa?slo=finished&%s=%s",
                        token.getKey(), HttpUrlUtils.softUrlEncode(token.getValue()));
            } else {
                return "/login.jsp?noredirect";
            }
        }
    }

    class ConfluenceLogoutHelper extends DefaultLogoutHelper {
        ConfluenceLogoutHelper() {
            super(false);
        }

        @Override
        public String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade res, Protocol protocol) {
            // The same path whatever the protocol. The slo=finished marker lets SingleLogoutFilter
            // pass the returning request through instead of intercepting it again.
            return "/login.action?slo=finished&logout=true&noredirect";
        }
    }

    class BitbucketLogoutHelper extends DefaultLogoutHelper {
        BitbucketLogoutHelper() {
            super(false);
        }

        @Override
        public String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade res, Protocol protocol) {
            // Carries the same slo=finished marker as the other helpers, but without logout=true.
            return "/j_atl_security_logout?slo=finished&noredirect";
        }
    }

    class BambooLogoutHelper extends DefaultLogoutHelper {
        BambooLogoutHelper() {
            super(false);
        }

        @Override
        public String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade res, Protocol protocol) {
            // Constant return path; like the others it carries slo=finished, so the filter lets
            // the return through.
            return "/start.action?slo=finished&noredirect";
        }
    }
}
