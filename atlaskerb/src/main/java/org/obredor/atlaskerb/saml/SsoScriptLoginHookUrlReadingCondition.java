/*
 * Decides, as a URL-reading web-resource condition, whether SSO login scripts go on login and
 * logout pages. It also supplies the helpers used to enforce "require login" for anonymous users.
 * shouldDisplayInternal takes the current request from HttpContext. shouldAddLoginScripts then
 * checks the page type, and shouldDoFederatedSSO checks the query opt-outs, REST paths, the
 * product filter and the IdP configuration. The require-login helpers combine host-app path
 * checks, KerbConfManager settings and the main auth filter's exclusion rules. Two request
 * attributes carry state through one request, including its forwards: a cached login-page verdict,
 * and a mark that the user was sent to login by require-login.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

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
     * Request attribute that caches a positive login-page verdict. It is keyed by the class name,
     * and only its presence is tested; it is only ever set to TRUE.
     */
    private static final String LOGIN_PAGE_ATTR = SsoScriptLoginHookUrlReadingCondition.class.getName() + "_loginPage";
    /**
     * Written by markSentToLoginByRequireLogin and read by isSentToLoginByRequireLogin. Only its
     * presence matters.
     */
    private static final String SENT_TO_LOGIN_ATTR = SsoScriptLoginHookUrlReadingCondition.class.getName()
                                                     + "_sentToLoginByRequireLogin";
    private final HttpContext httpContext;
    private final HostApp hostApp;

    private final IdpConfManager idpConfManager;

    private final KerbConfManager kerbConfManager;
    /**
     * Null means no product filter. See init for how the set is filled.
     */
    private Set<String> products;


    @Inject
    public SsoScriptLoginHookUrlReadingCondition(@ComponentImport HttpContext httpContext, HostAppFactory hostAppFactory, IdpConfManager idpConfManager, KerbConfManager kerbConfManager) {
		super();
        this.httpContext = httpContext;
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;

    }

    /**
     * Splits on commas, trims each part and drops empty ones, so "a, ,b" gives {a, b}. A blank
     * value gives an empty set, which matches no product.
     */
    public void init(Map<String, String> params) {
        String products = params.get("products");
		if (products != null) {
			this.products = new HashSet<String>();
			for (String product : products.split(",")) {
				product = product.trim();
				if (!product.isEmpty()) {
					this.products.add(product);
				}
			}
		}
    }

    @Override
    public void addToUrlInternal(UrlBuilderWrapperAPI urlBuilderWrapper) {

    }

    @Override
    public boolean shouldDisplayInternal(QueryParamWrapperAPI queryParamWrapper) {
        HttpServletRequestFacade request = HttpServletRequestFacade.of(httpContext.getRequest());

        return shouldAddLoginScripts(request);
    }
    public boolean shouldDoFederatedSSO(HttpServletRequestFacade request) {
        // The upgrade-warning page is ruled out first. The query opt-outs, the REST path and the
        // product filter come next, and the IdP configuration checks only run if those all pass.
        return !hostApp.isUpgradeWarningPage(request)
                && !queryStringHasNoSso(request)
                && !querystringHasNosaml(request)
                && !hostApp.isRestApi(HttpUrlUtils.getDispatchedInternalPath(request))
                && isProductMatch()
                && idpConfManager.isFederatedSsoEnabled()
                && idpConfManager.isLicenseValid()
                && idpConfManager.countActiveProviders() > 0;

    }

    public boolean shouldBlockRestRequest(HttpServletRequestFacade request) {
        // True only when login is required for the path and the dispatched internal path is a REST
        // API.
        return isLoginRequiredForPath(request) && hostApp.isRestApi(HttpUrlUtils.getDispatchedInternalPath(request));
    }

    public boolean shouldRequireLogin(HttpServletRequestFacade request) {
        // Enforcement applies only when the host reports that no user is logged in.
        return isLoginEnforcedForAnonymous(hostApp, kerbConfManager, request) && !hostApp.isLoggedIn(request);
    }

    public static boolean isLoginEnforcedForAnonymous(HostApp hostApp, KerbConfManager kerbConfManager,
                                                      HttpServletRequestFacade request) {
        // The login page or login request check runs first, so login pages are never enforced, and
        // a positive result is cached on the request. Forwards keep the exclusions of their
        // original path. Only after that must the path require login and the configuration
        // dispatch to the login page.
        return !isLoginPageOrRequest(hostApp, request)
               && !isForwardOfExcludedPath(kerbConfManager, request)
               && isLoginRequiredForPath(hostApp, kerbConfManager, request)
               && DefaultHostApp.shouldDispatchToLoginPage(kerbConfManager);
    }

    public boolean shouldRedirectPathWithDotSegments(HttpServletRequestFacade request) {
        // Only dot-segment paths that would otherwise be enforced are redirected. For example,
        // "/a/%2e%2e/b" qualifies when login is enforced for it.
        return hasDotSegments(request) && isLoginEnforcedForAnonymous(hostApp, kerbConfManager, request);
    }

    public String loginPageWithDestination(HttpServletRequestFacade request) throws UnsupportedEncodingException {
        String query = request.getQueryString();
        // For dispatched path "/browse/p" and query "a=1", the destination is "/browse/p?a=1".
        // That destination is URL-encoded and appended as the target parameter after the context
        // path and the login page.
        String destination = HttpUrlUtils.getDispatchedInternalPath(request)
                             + (StringUtils.isNotEmpty(query) ? "?" + query : "");

        return request.getContextPath()
               + hostApp.getLoginPage() + "?"
               + hostApp.getTargetParameterName()
               + "=" + HttpUrlUtils.urlEncode(destination);
    }

    public void recordRequireLoginFacts(HttpServletRequestFacade request) {
    // Caches on the direct (non-forwarded) request whether it is a login page or login request.
        if (kerbConfManager.isRequireLogin() && request.getAttribute("javax.servlet.forward.request_uri") == null) {
            isLoginPageOrRequest(hostApp, request);
        }
    }

    private static boolean isForwardOfExcludedPath(KerbConfManager kerbConfManager,
                                                   HttpServletRequestFacade request) {
    // Forwards inherit the excluded-path behavior of the original request path.
        Object servletPath = request.getAttribute("javax.servlet.forward.servlet_path");
        if (servletPath == null) {
            return false;
        }

        Object pathInfo = request.getAttribute("javax.servlet.forward.path_info");
        // Rebuilds the pre-forward path from the forward attributes. Servlet path "/secure" plus
        // path info "/x" gives "/secure/x", and a missing query string stays null.
        String originalPath = servletPath + (pathInfo == null ? "" : pathInfo.toString());
        Object queryString = request.getAttribute("javax.servlet.forward.query_string");
        return AtlasKerberosMainAuthFilter.isPathExcluded(originalPath,
            queryString == null ? null : queryString.toString(), kerbConfManager);
    }

    private static boolean isLoginPageOrRequest(HostApp hostApp, HttpServletRequestFacade request) {
        // A TRUE cached earlier in the request short-circuits here. A negative result is never
        // cached, so it is recomputed on every call.
        if (request.getAttribute(LOGIN_PAGE_ATTR) != null) {
            return true;
        }

    // Only plainly-written login paths are cached here. A later encoded spelling must still be re-evaluated.
        if (isPathWrittenPlainly(request) && (hostApp.isMainLoginPage(request) || hostApp.isLoginRequest(request))) {
            request.setAttribute(LOGIN_PAGE_ATTR, Boolean.TRUE);
            return true;
        }

        return false;
    }

    public static boolean isPathWrittenPlainly(HttpServletRequestFacade request) {
    // Rejects path parameters, empty segments and dot segments, also when percent-encoded.
        String path = HttpUrlUtils.getInternalPath(request)
            .replaceAll("(?i)%2e", ".")
            .replaceAll("(?i)%3b", ";");
        if (path.contains(";") || path.contains("//")) {
            return false;
        }

        // "/a/b" splits into "", "a" and "b". The leading empty segment is harmless because "//"
        // was already rejected.
        for (String segment : path.split("/")) {
            if (".".equals(segment) || "..".equals(segment)) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasDotSegments(HttpServletRequestFacade request) {
        String path = HttpUrlUtils.getInternalPath(request)
            .replaceAll("(?i)%2e", ".")
            .replaceAll("(?i)%3b", ";");
        for (String segment : path.split("/")) {
            // Parameters are stripped per segment, so "..;x=1" still counts as a dot segment.
            // isPathWrittenPlainly instead rejects any ';' outright.
            String withoutParameters = StringUtils.substringBefore(segment, ";");
            if (".".equals(withoutParameters) || "..".equals(withoutParameters)) {
                return true;
            }
        }

        return false;
    }

    public static void markSentToLoginByRequireLogin(HttpServletRequestFacade request) {
        request.setAttribute(SENT_TO_LOGIN_ATTR, Boolean.TRUE);
    }

    public static boolean isSentToLoginByRequireLogin(HttpServletRequestFacade request) {
        return request.getAttribute(SENT_TO_LOGIN_ATTR) != null;
    }

    private boolean isLoginRequiredForPath(HttpServletRequestFacade request) {
        return isLoginRequiredForPath(hostApp, kerbConfManager, request);
    }

    private static boolean isLoginRequiredForPath(HostApp hostApp, KerbConfManager kerbConfManager,
                                                  HttpServletRequestFacade request) {
        // All three must hold: the host maps the request to force-login, require-login is
        // configured, and the main auth filter does not exclude the path preemptively.
        return hostApp.isForceLoginRequestMapped(request)
               && kerbConfManager.isRequireLogin()
               && !AtlasKerberosMainAuthFilter.isPreemptivePathExcluded(request, kerbConfManager);
    }

    private boolean querystringHasNosaml(HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosaml");
    }


    public boolean shouldAddLoginScripts(HttpServletRequestFacade request) {
        // A null request returns false. The page-type test is evaluated before
        // shouldDoFederatedSSO, so the IdP configuration is only consulted on login or logout
        // pages.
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


    public static boolean shouldAbortSso(HttpServletRequestFacade req) {
        // Any one marker aborts SSO. Each is a substring test on the raw query string, so a null
        // query string gives false and a marker inside a value also matches.
        return querystringHasNoSaml(req) || queryStringHasNoSso(req) || querystringHasNoredirect(req);
    }


    public static boolean querystringHasNoredirect(HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "noredirect");
    }

    private boolean isProductMatch() {
        // A null set matches every product, an empty set matches none, and otherwise one match is
        // enough.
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
