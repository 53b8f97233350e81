/*
 * Decides, per request, whether federated SSO login scripts go on a page and whether an anonymous
 * request must be sent to login because require-login is on. The script part follows the
 * web-fragment condition, with an extra upgrade-warning-page check. The require-login part
 * combines host-app page and path checks, KerbConfManager settings and the main auth filter's
 * exclusion rules. Facts that must outlive a forward, such as having been a login page or having
 * been sent to login, are kept as request attributes. For that reason recordRequireLoginFacts
 * belongs on the original request, before any forward.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.DefaultHostApp;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.intercept.filter.AtlasKerberosMainAuthFilter;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapperAPI;
import org.obredor.atlaskerb.wrapper.webresource.UrlReadingConditionWrapper;
import org.springframework.stereotype.Component;

@Component
public class SsoScriptLoginHookUrlReadingCondition extends UrlReadingConditionWrapper {

    /**
     * The keys are prefixed with the class name so they cannot clash with request attributes set
     * by other components.
     */
    private static final String LOGIN_PAGE_ATTR = SsoScriptLoginHookUrlReadingCondition.class.getName() + "_loginPage";
    private static final String SENT_TO_LOGIN_ATTR = SsoScriptLoginHookUrlReadingCondition.class.getName() + "_sentToLoginByRequireLogin";

    private final HttpContext httpContext;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;
    /**
     * Null means there is no product filter. An empty set, which comes from a parameter holding
     * only commas or spaces, matches no product.
     */
    private Set<String> products;

    @Inject
    public SsoScriptLoginHookUrlReadingCondition(@ComponentImport HttpContext httpContext,
                                                 HostAppFactory hostApp,
                                                 IdpConfManager idpConfManager,
                                                 KerbConfManager kerbConfManager) {
        this.httpContext = httpContext;
        this.hostApp = hostApp.getInstance();
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
    }

    @Override
    public void init(Map<String, String> params) {
        String products = params.get("products");
        if (products != null) {
            this.products = new HashSet<>();
            for (String product : products.split(",")) {
                product = product.trim();
                if (!product.isEmpty()) {
                    this.products.add(product);
                }
            }
        }
    }

    /**
     * Adds nothing to the resource URL. The decision is taken from the live request in
     * shouldDisplayInternal.
     */
    @Override
    public void addToUrlInternal(UrlBuilderWrapperAPI urlBuilderWrapper) {
    }

    @Override
    public boolean shouldDisplayInternal(QueryParamWrapperAPI queryParamWrapper) {
        HttpServletRequestFacade request = HttpServletRequestFacade.of(
                httpContext.getRequest());
        return shouldAddLoginScripts(request);
    }

    /**
     * Uses the same ordered, short-circuiting checks as the plain condition, with the upgrade
     * warning page ruled out first. IdP configuration is only read when every request-level check
     * passes.
     */
    public boolean shouldDoFederatedSSO(HttpServletRequestFacade request) {
        return !hostApp.isUpgradeWarningPage(request) &&
                !queryStringHasNoSso(request) &&
                !hostApp.isRestApi(HttpUrlUtils.getDispatchedInternalPath(request)) &&
                isProductMatch() &&
                idpConfManager.isFederatedSsoEnabled() &&
                idpConfManager.isLicenseValid() &&
                idpConfManager.countActiveProviders() > 0;
    }

    /**
     * Decides whether a request to a REST path should be blocked because login is required for its path.
     *
     * @param request the request to inspect
     * @return true if the request should be blocked, false otherwise
     */
    public boolean shouldBlockRestRequest(HttpServletRequestFacade request) {
        return isLoginRequiredForPath(request) && hostApp.isRestApi(HttpUrlUtils.getDispatchedInternalPath(request));
    }

    /**
     * Decides whether an anonymous request should be sent to the login page.
     *
     * @param request an http request
     * @return true if login is enforced for the request and the user is not logged in
     **/
    public boolean shouldRequireLogin(HttpServletRequestFacade request) {
        return isLoginEnforcedForAnonymous(hostApp, kerbConfManager, request) && !hostApp.isLoggedIn(request);
    }

    /**
     * All four must hold: the request is not a login page or login request, it is not a forward
     * whose original path is excluded, login is required for this path, and the configuration says
     * to dispatch to the login page. Because the login-page test comes first, a request already
     * marked as a login page never reaches the other tests.
     */
    public static boolean isLoginEnforcedForAnonymous(HostApp hostApp, KerbConfManager kerbConfManager, HttpServletRequestFacade request) {
        return !isLoginPageOrRequest(hostApp, request) &&
                !isForwardOfExcludedPath(kerbConfManager, request) &&
                isLoginRequiredForPath(hostApp, kerbConfManager, request) && DefaultHostApp.shouldDispatchToLoginPage(kerbConfManager);
    }

    /**
     * Only dot-segment paths that would otherwise be sent to login qualify. A path such as /a/../b
     * that is excluded, or that is a login page, returns false.
     */
    public boolean shouldRedirectPathWithDotSegments(HttpServletRequestFacade request) {
        return hasDotSegments(request) && isLoginEnforcedForAnonymous(hostApp, kerbConfManager, request);
    }

    /**
     * Example: with context path /ctx, dispatched path /p, query a=b, login page /login and target
     * parameter t, the result is /ctx/login?t= followed by the URL-encoded "/p?a=b". With an empty
     * query no "?" is added to the destination.
     */
    public String loginPageWithDestination(HttpServletRequestFacade request) throws UnsupportedEncodingException {
        String query = request.getQueryString();
        String destination = HttpUrlUtils.getDispatchedInternalPath(request) +
                (StringUtils.isNotEmpty(query) ? "?" + query : "");
        return request.getContextPath() + hostApp.getLoginPage() + "?" + hostApp.getTargetParameterName() + "=" + HttpUrlUtils.urlEncode(destination);
    }

    /**
     * Calls isLoginPageOrRequest only for its side effect of storing LOGIN_PAGE_ATTR. It does so
     * only when require login is on and the request is not itself a forward, so the mark reflects
     * the path the client asked for. Later checks then still see the mark after a forward changes
     * the path.
     */
    public void recordRequireLoginFacts(HttpServletRequestFacade request) {
        if (!kerbConfManager.isRequireLogin()) {
            return;
        }
        if (request.getAttribute("javax.servlet.forward.request_uri") != null) {
            return;
        }
        isLoginPageOrRequest(hostApp, request);
    }

    /**
     * Without a forward servlet path the request was not forwarded, so nothing counts as excluded.
     */
    private static boolean isForwardOfExcludedPath(KerbConfManager kerbConfManager, HttpServletRequestFacade request) {
        Object servletPath = request.getAttribute("javax.servlet.forward.servlet_path");
        if (servletPath == null) {
            return false;
        }
        Object pathInfo = request.getAttribute("javax.servlet.forward.path_info");
        // Example: forward servlet path "/secure" and path info "/page" give "/secure/page". That
        // path is tested with the forward query string, or with null when there was none.
        String originalPath = servletPath + (pathInfo == null ? "" : pathInfo.toString());
        Object queryString = request.getAttribute("javax.servlet.forward.query_string");
        return AtlasKerberosMainAuthFilter.isPathExcluded(originalPath, queryString == null ? null : queryString.toString(), kerbConfManager);
    }

    /**
     * Returns true if the request is for the main login page or is a login request.
     * A positive result is stored in a request attribute.
     */
    private static boolean isLoginPageOrRequest(HostApp hostApp, HttpServletRequestFacade request) {
        // A stored mark wins even when the current path is no longer a login page.
        if (request.getAttribute(LOGIN_PAGE_ATTR) != null) {
            return true;
        }
        // only trust the login page check when the path has no encoded separators or dot segments
        if (isPathWrittenPlainly(request) && (hostApp.isMainLoginPage(request) || hostApp.isLoginRequest(request))) {
            request.setAttribute(LOGIN_PAGE_ATTR, true);
            return true;
        }
        return false;
    }

    /**
     * {@code true} if the path, after decoding {@code %2e} and {@code %3b}, contains no {@code ;}, no {@code //}
     * and no {@code .} or {@code ..} segments.
     */
    public static boolean isPathWrittenPlainly(HttpServletRequestFacade request) {
        // Only %2e and %3b are decoded, case-insensitively. Example: "/a/%2E%2E/login.jsp" becomes
        // "/a/../login.jsp" and fails on the ".." segment, and "/login.jsp;x" fails on its
        // semicolon.
        String path = HttpUrlUtils.getInternalPath(request)
                .replaceAll("(?i)%2e", ".")
                .replaceAll("(?i)%3b", ";");
        if (path.contains(";") || path.contains("//")) {
            return false;
        }
        for (String segment : path.split("/")) {
            if (".".equals(segment) || "..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike isPathWrittenPlainly, each segment is cut at its first semicolon before it is tested,
     * and a ";" or "//" alone does not count. For example, "/a/..;x/b" has a dot segment and
     * "/a;x/b" has none.
     */
    public static boolean hasDotSegments(HttpServletRequestFacade request) {
        String path = HttpUrlUtils.getInternalPath(request)
                .replaceAll("(?i)%2e", ".")
                .replaceAll("(?i)%3b", ";");
        for (String segment : path.split("/")) {
            final String withoutParameters = StringUtils.substringBefore(segment, ";");
            if (".".equals(withoutParameters) || "..".equals(withoutParameters)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flag stays on the request for the rest of its handling, including any forward, and
     * isSentToLoginByRequireLogin reads it back.
     */
    public static void markSentToLoginByRequireLogin(HttpServletRequestFacade request) {
        request.setAttribute(SENT_TO_LOGIN_ATTR, true);
    }

    public static boolean isSentToLoginByRequireLogin(HttpServletRequestFacade request) {
        return request.getAttribute(SENT_TO_LOGIN_ATTR) != null;
    }


    private boolean isLoginRequiredForPath(HttpServletRequestFacade request) {
        return isLoginRequiredForPath(hostApp, kerbConfManager, request);
    }

    /**
     * @return {@code true} if the request is mapped for forced login, require login is enabled
     * and this is not an excluded preemptive path
     */
    private static boolean isLoginRequiredForPath(HostApp hostApp, KerbConfManager kerbConfManager, HttpServletRequestFacade request) {
        // All three must hold. An excluded preemptive path is never treated as login-required,
        // even when it is mapped for forced login and require login is on.
        return hostApp.isForceLoginRequestMapped(request) && kerbConfManager.isRequireLogin()
                && !AtlasKerberosMainAuthFilter.isPreemptivePathExcluded(request, kerbConfManager);
    }

    private boolean querystringHasNosaml(HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosaml");
    }

    /**
     * Returns false for a null request. Only login and logout pages go on to the SSO checks.
     */
    public boolean shouldAddLoginScripts(HttpServletRequestFacade request) {
        if (request == null) {
            return false;
        }
        boolean isLoginPage = hostApp.isPageWithLoginForm(request);
        boolean isLogoutPage = hostApp.isLogoutPage(request);

        return (isLogoutPage || isLoginPage) && shouldDoFederatedSSO(request);
    }

    private static boolean querystringHasNoSaml(HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosaml");
    }

    private static boolean queryStringHasNoSso(HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosso");
    }

    /**
     * Each test is a plain substring match on the whole query string. A request without a query
     * string never aborts.
     */
    public static boolean shouldAbortSso(HttpServletRequestFacade req) {
        return querystringHasNoSaml(req) ||
                queryStringHasNoSso(req) ||
                querystringHasNoredirect(req);
    }

    public static boolean querystringHasNoredirect(HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "noredirect");
    }

    /**
     * Returns true as soon as the host application matches any one configured product.
     */
    private boolean isProductMatch() {
        if (products == null) {
            return true;
        }
        for (String product : products) {
            if (hostApp.isProductMatch(product)) {
                return true;
            }
        }
        return false;
    }

}
