/*
 * A servlet filter that catches logout requests to the host application. If the user logged in
 * through an IdP with single logout enabled, it redirects to the SAML logout start instead of
 * passing the request on. It relies on the helper from SingleLogoutAppHelperFactory to restore IdP
 * session data from a signed cookie into the HTTP session and to build the redirect. Requests pass
 * straight down the chain when they carry slo=finished, nosaml or nosso, when the product does not
 * match, or when they are inside the service desk without a logout marker. On pages other than the
 * logout page it also remembers a service desk login path in a cookie that the helper reads later.
 */
package org.obredor.atlaskerb.saml.logout;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.ApplicationProperties;
import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.FilterConfigFacade;
import com.kantegasso.servlet.FilterFacade;
import com.kantegasso.servlet.http.CookieFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Try;

import java.io.IOException;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public class SingleLogoutFilter extends FilterFacade {
    private static final Logger log = LoggerFactory.getLogger(SingleLogoutFilter.class);

    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final SingleLogoutAppHelper logoutAppHelper;
    private final ApplicationProperties applicationProperties;

    /**
     * Trimmed, lower-cased product names from the products init parameter. It stays null until
     * initKssoFilter sees that parameter, and isProductMatch loops over it directly.
     */
    private String[] products;

    /**
     * Cookie name shared with JiraLogoutHelper, which reads this cookie and then deletes it.
     */
    public static final String SINGLE_LOGOUT_JSM_URL = "ksso.single.logout.jsm.url";
    /**
     * Matches a whole path such as /servicedesk/customer/user/login or
     * /servicedesk/customer/portal/1/user/login. Each segment between customer/ and user/login may
     * hold only letters, digits, underscores or hyphens.
     */
    private static final Pattern JSM_LOGIN_PATH = Pattern.compile("/servicedesk/customer/([A-Za-z0-9_-]+/)*user/login");
    public static String jsmLogoutReturnPath(String internalPath) {
        // Returns the input unchanged or null, so callers use the result both as the test and as
        // the value.
        return (internalPath != null && JSM_LOGIN_PATH.matcher(internalPath).matches()) ? internalPath : null;
    }

    @Inject
    public SingleLogoutFilter(IdpConfManager idpConfManager, HostAppFactory hostAppFactory,
            SingleLogoutAppHelperFactory singleLogoutAppHelperFactory, ApplicationProperties applicationProperties) {
        this.idpConfManager = idpConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void initKssoFilter(FilterConfigFacade filterConfig) {
        String productsParam = filterConfig.getInitParameter("products");
        if (productsParam != null) {
            // For example, " Foo , BAR" becomes foo and bar.
            products = productsParam.split(",");
            for (int i = 0; i < products.length; i++) {
                products[i] = products[i].trim().toLowerCase();
            }
        }
    }

    private boolean isProductMatch() {
        for (String product : products) {
            if (hostApp.isProductMatch(product)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain) throws IOException {
        HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        HttpServletResponseFacade res = HttpServletResponseFacade.of(response);
        if (!isProductMatch() || req.getParameter("nosaml") != null || req.getParameter("nosso") != null) {
            chain.doFilterKsso(req, res);
            return;
        }
        String qs = req.getQueryString();
        // Avoid intercepting a repeat of an interception
        if (StringUtils.contains(qs, "slo=finished")) {
            chain.doFilterKsso(request, response);
            return;
        }

        // Within the service desk, only intercept requests that indicate a logout.
        final boolean servicedeskButNotLogoutSegment = StringUtils.contains(req.getRequestURI(), "/servicedesk/")
                && !(StringUtils.contains(qs, "logout=true")
                || StringUtils.contains(req.getHeader("referer"), "logout=true"));
        if (servicedeskButNotLogoutSegment) {
            chain.doFilterKsso(request, response);
            return;
        }

        log.debug("Intercepting logout request: {}", req.getRequestURI());
        // Intercept the logout attempt, and perform SLO from the IdP

        String idpConfigId = logoutAppHelper.getIdpSessionIdFromCookieAndSetInSession(req, res);
        if (!hostApp.isLogoutPage(req)) {
            // A dispatched path that matches the service desk login pattern is kept in a cookie
            // scoped to the context root. The helper can then send the user back to it after the
            // IdP round trip.
            String jsmReturnPath = jsmLogoutReturnPath(HttpUrlUtils.getDispatchedInternalPath(req));
            if (jsmReturnPath != null) {
                CookieFacade cookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, SINGLE_LOGOUT_JSM_URL,
                        jsmReturnPath);
                cookie.setPath(req.getContextPath() + "/");
                res.addCookie(cookie);
            }
        } else {
            try {
                // Reads the SAML session identification JSON saved at login or by the cookie
                // helper. Any exception here is only logged, and the id found here is later
                // replaced by the result of the Try chain below.
                Object samlSessionIdentification =
                        req.getSessionKsso().getAttribute("ksso.saml.session.identification");
                log.debug("Single Logout: Getting session identification: {}", samlSessionIdentification);
                if (samlSessionIdentification != null) {
                    log.debug("Session identification object: {}", samlSessionIdentification);
                    SAMLSessionIdentification sessionIdentification =
                            SessionIdentificationHelper.fromJson(samlSessionIdentification.toString());
                    idpConfigId = sessionIdentification.getIdpId();
                    log.debug("idpConfigId: {} , idpConfiguration name: {}", idpConfigId,
                            idpConfManager.getIdentityProviderById(idpConfigId).getName());
                } else {
                    log.debug(
                            "Session identification object is null. This may be because this was not set correctly "
                                    + "during SAML login, or this is a non-SAML logout.");
                }
            } catch (Exception e) {
                log.error("Problem finding idpConfigId", e);
            }
            // Each step turns a missing session, a missing attribute, an IdP lookup that fails, or
            // an IdP without single logout into a failure, so only an SLO-enabled configuration
            // survives. For example, a session without the ksso.idp.id.session.key attribute fails
            // at the second filter, and the request is passed on unchanged.
            Try<IdpConfiguration> maybeIdpConfig = Try.of(() -> req.getSession(false))
                    .filterTry(Objects::nonNull).mapTry(session -> session.getAttribute("ksso.idp.id.session.key"))
                    .filterTry(Objects::nonNull).mapTry(Object::toString).onFailure(failure -> log.debug("Unable to find IdP session."))
                    .mapTry(idpConfManager::getIdentityProviderById).filterTry(IdpConfiguration::isSingleLogoutEnabled);

            if (maybeIdpConfig.isEmpty()) {
                log.debug("No idpConfigId found in session. Skipping SLO.");
                chain.doFilterKsso(request, response);
                return;
            } else {
                log.debug("Continuing with SLO.");
                idpConfigId = maybeIdpConfig.get().getId();
            }
        }

        // Final check for both branches. The non-logout-page path arrives here with the cookie's
        // IdP id, which may be null or may name an IdP without single logout.
        if (idpConfigId == null || idpConfManager.getIdentityProviderById(idpConfigId) == null
                || !idpConfManager.getIdentityProviderById(idpConfigId).isSingleLogoutEnabled()) {
            // Has not logged in via an IdP, or this IdP does not have single logout enabled.
            chain.doFilterKsso(req, res);
            return;
        }
        // Sends the redirect to the IdP logout start instead of continuing the chain, so the host
        // application's own logout does not run in this request.
        logoutAppHelper.initiateLogout(req, res, idpConfigId);
    }

    @Override
    public void destroy() {
    }
}
