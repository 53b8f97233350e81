/*
 * Runs single sign-on handling for each request and then acts on the result. The filter first
 * marks the request so it runs only once, unless the request was forwarded. It also skips the
 * request when no configured product matches. It then records the user agent, logs headers with
 * credentials redacted, and may add scripts that hide or extend the login form. Requests the host
 * application maps go through RequestInterceptor using the fixed intercept order. The result type
 * then picks one outcome: finishing a login, auditing a failure, redirecting, dispatching to
 * login, sending a 401 for REST, or passing down the chain. Static helpers decide whether a path
 * falls under the configured require-login exclusions.
 */
package org.obredor.atlaskerb.intercept.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.FilterConfigFacade;
import com.kantegasso.servlet.FilterFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RemembermeUtils;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.cache.LastUserAgentsCache;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.diagnostics.FailureListener;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.intercept.model.Intercept;
import org.obredor.atlaskerb.intercept.model.InterceptExitCondition;
import org.obredor.atlaskerb.intercept.model.InterceptResult;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ContextAware;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.KssoStringUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.TraditionalLoginUtils;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.wrapper.webresource.WebResourceManagerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter implements the main Kerberos SSO functionality.
 */
@UnrestrictedAccess
public class AtlasKerberosMainAuthFilter extends FilterFacade {

    /**
     * Public key name; no method in this class reads or writes it.
     */
    public static final String LOCKOUT_TIMESTAMP = "lockout_timestamp";
    /**
     * Public key name; no method in this class reads or writes it.
     */
    public static final String USERNAME_ANONYMOUS_USER = "usernameAnonymousUser";
    // ==================== Constants and initialization =========================
    private static final Logger log = LoggerFactory.getLogger(AtlasKerberosMainAuthFilter.class);
    /**
     * Request attribute key, namespaced by the class name. Its presence means the filter already
     * processed this request, so later passes through the filter in the same request go straight
     * down the chain unless the request was forwarded.
     */
    private static final String ALREADY_MATCHED_ATTR = AtlasKerberosMainAuthFilter.class.getName() + "_alreadyMatched";
    /**
     * Placeholder that replaces credential material when headers are written to the trace log.
     */
    private static final String REDACTED = "<REDACTED>";

    /**
     * Intercept sequence passed to RequestInterceptor.intercept on every mapped request and
     * written to the trace log. It ends with PASS_DOWN_FILTER_CHAIN. The list is unmodifiable, so
     * this shared static order cannot be changed at runtime.
     */
    final static List<Intercept> INTERCEPT_ORDER = Collections.unmodifiableList(Arrays.asList(
                    Intercept.REQUIRE_API_TOKEN_FOR_REST_API_ACCESS,
                    Intercept.ALREADY_LOGGED_IN,
                    Intercept.LICENSE,
                    Intercept.OAUTH_RESOURCE_SERVER,
                    Intercept.ANONYMOUS_BROWSING,
                    Intercept.USERNAME_FROM_HEADER,
                    Intercept.API_TOKEN,
                    Intercept.OTHER_AUTH_TOKEN,
                    Intercept.HANDLE_TRADITIONAL_LOGIN,
                    Intercept.KERBEROS,
                    Intercept.FEDERATED_SSO,
                    Intercept.REQUIRE_AUTHENTICATION_FOR_REST_API,
                    Intercept.REQUIRE_LOGIN,
                    Intercept.PASS_DOWN_FILTER_CHAIN
                    ));

    // ==================== Members =========================

    private final KerbConfManager kerbConfManager;
    private final AuditLogFacade auditLogFacade;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final SsoScriptLoginHookUrlReadingCondition loginScriptCondition;
    private final UserLookupService userLookupService;
    private final WebResourceManagerWrapper webResourceManager;
    /**
     * Trimmed, lower-cased product names from the "products" init parameter. Set once by
     * initKssoFilter and left empty when that parameter is absent.
     */
    private String[] products = new String[0];

    /**
     * Built in the constructor from the same dependencies as this filter. It evaluates the
     * intercepts and also answers the username-from-header and REST-restriction checks used by
     * isRequestMapped.
     */
    private final RequestInterceptor requestInterceptor;
    private final LastUserAgentsCache lastUserAgentsCache;

    // ==================== Public methods =========================

    @Inject
    public AtlasKerberosMainAuthFilter(@ComponentImport HttpContext httpContext,
                                       WebResourceManagerWrapper webResourceManager,
                                       FailureListener failureListener,
                                       AuditLogFacade auditLogFacade,
                                       RequireAdminServletDependencyBucket bucket,
                                       SsoScriptLoginHookUrlReadingCondition ssoScriptLoginHookUrlReadingCondition,
                                       LastUserAgentsCache lastUserAgentsCache) {
        // Configuration, user lookup, host application and IdP services all come from the same
        // bucket that is also handed to RequestInterceptor. Both objects therefore see the same
        // configuration and host application.
        this.kerbConfManager = bucket.getKerbConfManager();
        this.auditLogFacade = auditLogFacade;
        this.userLookupService = bucket.getUserLookupService();
        this.webResourceManager = webResourceManager;
        this.hostApp = bucket.getHostApp();
        this.idpConfManager = bucket.getIdpConfManager();
        loginScriptCondition = ssoScriptLoginHookUrlReadingCondition;
        this.requestInterceptor = new RequestInterceptor(httpContext, failureListener, auditLogFacade, bucket, ssoScriptLoginHookUrlReadingCondition);
        this.lastUserAgentsCache = lastUserAgentsCache;
    }
    /**
     * Splits the comma-separated parameter and normalises each entry. For example, " Jira,
     * Confluence" becomes ["jira", "confluence"]. Without the parameter, products keeps its
     * previous value.
     */
    public void initKssoFilter(FilterConfigFacade filterConfig) { // NOSONAR
        String productsParam = filterConfig.getInitParameter("products");
        if(productsParam != null) {
            products = productsParam.split(",");
            for(int i = 0 ; i < products.length ; i ++) {
                products[i] = products[i].trim().toLowerCase();
            }
        }
    }


    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain) throws IOException { // NOSONAR
        HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        HttpServletResponseFacade res = HttpServletResponseFacade.of(response);

        // A forwarded request still carries the marker from its first dispatch. The isForwarded
        // check below lets it be processed again.
        boolean alreadyMatched = req.getAttribute(ALREADY_MATCHED_ATTR) != null;
        String requestURI = req.getRequestURI();
        boolean isLoginPage = hostApp.isPageWithLoginForm(req);

        // This runs before the early exits, so the query-string switch is stored in the session
        // even for requests that are otherwise passed straight through.
        toggleKerberosSessionFromQueryString(req);

        // Passes through when this request was already handled and is not a forward, or when no
        // configured product matches this host application. Nothing below runs in that case and
        // the marker is not set.
        if (((alreadyMatched && !isForwarded(req)) || !isProductMatch())) {
            log.trace("Already matched request, !isForwarded and !isProductMatch. Passing filter down chain");
            chain.doFilterKsso(request, response);
            return;
        }

        // user-agent
        String userAgent = req.getHeader("User-Agent");
        // User agents are cached only when collection is enabled; the request details are logged
        // either way.
        if (kerbConfManager.isCollectUserAgentsEnabled()) {
            lastUserAgentsCache.put(userAgent);
        }
        logRequestDetails(req, userAgent);

        // Set only after the early exits, so requests that left above stay unmarked. From here on,
        // a repeat pass in this request is skipped unless it is a forward.
        req.setAttribute(ALREADY_MATCHED_ATTR, Boolean.TRUE); // to prevent the filter from running multiple times per request

        // disable the login form if we're on a page that may display it...
        if (isLoginPage && TraditionalLoginUtils.shouldTraditionalLoginBePreventedForThisPage(kerbConfManager, userLookupService, hostApp, req) && !isForceUIForTest(req)) {
            log.trace("Including disabling-login elements in page since traditional login is disabled for {}", requestURI);
            if (hostApp.shouldUseLegacyLoginExperience()) {
                webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-disable-legacy-login");
            } else {
                webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-disable-login");
            }
        }

        // Facts are recorded for every processed request, mapped or not, before any of the
        // condition's later queries on this request.
        loginScriptCondition.recordRequireLoginFacts(req);

        // Return if this is not an interesting request!
        if (!isRequestMapped(req, res)) {
            log.trace("Request for {} is not mapped for further processing. Passing down filter chain", requestURI);
            chain.doFilterKsso(request, response);
            return;
        }

        // ==================== Intercept =========================
        if (loginScriptCondition.shouldAddLoginScripts(req)) {
            addLoginScrips(req);
        }

        logAuthorizationHeaders(req);
        logSessionAttributes(req);
        logForwardedRequest(req);
        log.trace("AtlasKerberosMainAuthFilter processing requestUri {}, method {}", requestURI, req.getMethod());
        logInterceptOrder(requestURI, INTERCEPT_ORDER);
        InterceptResult interceptResult = requestInterceptor.intercept(req, res, INTERCEPT_ORDER);
        log.trace("Intercepted request on URI {} with result {}", requestURI, interceptResult);
        // Each result type decides who produces the response: the result itself, a redirect, an
        // error, the host login dispatch, or the rest of the filter chain.
        switch (interceptResult.getType()) {
            case LOGIN_SUCCESS:
                finishLogin(req, res, chain, interceptResult);
                break;
            case LOGIN_FAILED:
                // A failed login is audited under "anonymous" when no username is known, and then
                // the result writes its own response. A failure to write is logged as a warning
                // and not rethrown.
                auditLogFacade.loginFailed(interceptResult.getMaybeUsername().getOrElse("anonymous"), interceptResult.getAuthMethod(), interceptResult.getMessage());
                interceptResult.writeRequestAndResponse(req, res)
                        .onFailure(t -> log.warn(ErrorUtils.createErrorMessage("KSSO-2GRKFGW5YE", "Failed to write response: "), t));
                break;
            case PASS_DOWN_FILTER_CHAIN:
                // On failure both handlers run. The error log depends on a configuration flag, but
                // the debug log is always written. The failure is then rethrown wrapped in a
                // RuntimeException, so it is not swallowed here.
                interceptResult.doFilter(request, response, chain)
                        .onFailure(t -> {
                            if (kerbConfManager.isShouldLogErrorsPassingFilters()) {
                                log.error(String.format("Could not pass down custom filter with result %s: %s", interceptResult.getType(), interceptResult.getMessage()), t);
                            }
                        })
                        .onFailure(t -> log.debug("Failed to pass down filter chain for user " + interceptResult.getMaybeUsername().getOrElse("anonymous") + " with result " + interceptResult.getType() + " " + interceptResult.getMessage(), t))
                        .getOrElseThrow(t -> new RuntimeException(t));
                break;
            case SEND_REDIRECT:
                // A redirect result without a target does not fail the request; it falls back to
                // the filter chain with a warning.
                Option<String> redirectTarget = interceptResult.getMaybeRedirectTarget();
                if (redirectTarget.isDefined()) {
                    res.sendRedirect(redirectTarget.get());

                } else {
                    log.warn(ErrorUtils.createErrorMessage("KSSO-MKKZK2YMWF", "Redirect target not defined for result type: " + interceptResult.getType() + ". Passing down filter chain"));
                    chain.doFilterKsso(request, response);
                }
                break;
            case DISPATCH_TO_LOGIN:
                // The result writes first, then exactly one branch follows. Blocked REST calls get
                // a 401. An uncommitted response whose path has dot segments is redirected to the
                // login page with its destination. Everything else goes to dispatchToLogin, which
                // may redirect straight to an identity provider.
                interceptResult.writeRequestAndResponse(req, res)
                        .onFailure(t -> log.warn(ErrorUtils.createErrorMessage("KSSO-T2RJWACUNX", "Failed to write response."), t));

                if (loginScriptCondition.shouldBlockRestRequest(request)) {
                    blockUnauthenticatedRestCalls(res);

                } else if (!res.isCommitted() && loginScriptCondition.shouldRedirectPathWithDotSegments(req)) {
                    res.sendRedirect(loginScriptCondition.loginPageWithDestination(req));

                } else {
                    dispatchToLogin(req, res, chain);
                }

                break;
            case BLOCK_REST_REQUEST:
                blockUnauthenticatedRestCalls(res);
                break;
            case NEXT_INTERCEPT:
                // Reached when every intercept deferred to the next one; it is treated as a
                // pass-through with a warning.
                log.warn("KSSO: Ended up in CONTINUE path after all processing in filter. No further processing at this point. Passing down filter chain...");
                chain.doFilterKsso(request, response);
                break;
            default:
                log.warn(ErrorUtils.createErrorMessage("KSSO-K1DFM4MUTP", "Unexpected value after filter intercept. Passing down filter chain: ") + interceptResult.getType());
                chain.doFilterKsso(request, response);
                break;
        }
    }

    /**
     * Sends status 401 with a JSON-shaped text as the error message. Callers must not have
     * committed the response, as sendError needs an uncommitted response.
     */
    private static void blockUnauthenticatedRestCalls(HttpServletResponseFacade res) throws IOException {
        res.sendError(401, "{ \"message\": \"Unauthenticated access denied.\" }");
    }

    /**
     * The debug line shows host, internal path, client IP, X-Forwarded-For and user agent. Every
     * header value passes through redactHeaderValue before being added to the trace line.
     */
    private static void logRequestDetails(HttpServletRequestFacade req, String userAgent) {
        log.debug("Host:"+req.getRemoteHost()+", , Request URI: "+ HttpUrlUtils.getInternalPath(req)+", " +
                "IP address: "+req.getRemoteAddr()+", X-forwarded-for: " + req.getHeader("x-forwarded-for")+", " +
                "User Agent: "+userAgent+"");

        StringBuilder headers = new StringBuilder();
        Enumeration<String> headerNames = req.getHeaderNames();
        while(headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            String value = redactHeaderValue(headerName, req.getHeader(headerName));
            headers.append("[").append(headerName).append(": ").append(value).append("] ");
        }

        log.trace("All headers: " + headers);
    }

    /**
     * Package-private and static, so it can be used without a filter instance. Example:
     * ("Authorization", "Bearer abc") gives "Bearer <REDACTED>", and a one-word value "abc" gives
     * "<REDACTED>". For ("Cookie", "a=1; b"), the parts "a=1" and " b" become "a=<REDACTED>;
     * <REDACTED>". Header names are compared ignoring case, and other headers are returned
     * unchanged.
     */
    static String redactHeaderValue(String headerName, String value) {
        // Null or blank values come back unchanged, so the splitting below never sees null.
        if (StringUtils.isBlank(value)) {
            return value;
        }

        if ("Authorization".equalsIgnoreCase(headerName) || "Proxy-Authorization".equalsIgnoreCase(headerName)) {
            // The limit of 2 keeps the scheme and treats everything after the first space as
            // credentials, including any further spaces.
            String[] schemeAndCredentials = value.trim().split(" ", 2);
            return schemeAndCredentials.length == 2 ? schemeAndCredentials[0] + " " + REDACTED : REDACTED;

        } else if ("Cookie".equalsIgnoreCase(headerName)) {
            StringBuilder cookies = new StringBuilder();
            for (String cookie : value.split(";")) {
                if (cookies.length() > 0) {
                    cookies.append("; ");
                }
                // Only the cookie name is kept; a part without '=' is replaced entirely by the
                // placeholder.
                if (cookie.contains("=")) {
                    cookies.append(StringUtils.substringBefore(cookie, "=").trim()).append('=');
                }
                cookies.append(REDACTED);
            }

            return cookies.toString();

        } else {
            return value;
        }
    }


    /**
     * Joins the enum names with a comma and space into one trace line for the request.
     */
    private void logInterceptOrder(String requestURI, List<Intercept> interceptOrder) {
        log.trace("Intercepting request on" + requestURI + ". Perform the following checks: " +
                ListParseUtils.listToSeparatedString(io.vavr.collection.List.ofAll(interceptOrder)
                                .map(Enum::toString),
                        KssoStringUtils.StringLiteral.COMMA_AND_SPACE)
        );
    }

    /**
     * Completes a LOGIN_SUCCESS according to its auth method. Kerberos authenticates with the
     * product and hands control to the host's post-login action without an audit entry here. API
     * token and resource-server JWT are audited and then go through the API path, which ends the
     * session afterwards. Username-from-header is audited, publishes the authenticated event,
     * authenticates and continues the chain. Any other method passes down the chain without
     * authenticating.
     */
    private void finishLogin(HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain, InterceptResult result) throws IOException {
        // We always expect a principal at this point:
        if (result.getMaybePrincipal().isEmpty()) {
            auditLogFacade.loginFailed(result.getMaybeUsername().getOrElse("anonymous"), result.getAuthMethod(), result.getMessage());
            log.error("Unable to finish login. Principal is not set. Passing down filter chain");
            chain.doFilterKsso(req, res);
            return;
        }
        Principal principal = result.getMaybePrincipal().get();

        // Only the LOGIN_SUCCESS case calls this method, so the else branch is a guard that audits
        // a failure and passes through.
        if (result.getType() == InterceptExitCondition.LOGIN_SUCCESS) {
            log.debug("Successful login with {}", result.getAuthMethod());
            String username = principal.getName();
            if (result.getAuthMethod() == AuthMethod.KERBEROS) {
                finishSuccessfulKerberosLogin(req, res, principal, chain);
            } else if (result.getAuthMethod() == AuthMethod.API_TOKEN || result.getAuthMethod() == AuthMethod.RESOURCE_SERVER_JWT_AUTH) {
                auditLogFacade.loginSuccess(username, result.getAuthMethod());
                finishSuccessfulApiAuthLogin(req, res, chain, result, principal);
            } else if (result.getAuthMethod() == AuthMethod.USERNAME_FROM_HEADER) {
                auditLogFacade.loginSuccess(username, result.getAuthMethod());
                hostApp.publishUserAuthenticatedEvent(principal, req, res);
                authenticateWithProduct(req, res, principal);
                // Chain failures after this login are logged and rethrown as a RuntimeException.
                result.doFilter(req, res, chain)
                        .onFailure(t -> log.error("Could not pass down custom filter after successful login...", t))
                        .getOrElseThrow(t -> new RuntimeException(t));
            } else {
                log.debug("Incorrect authmethod {}. Passing down filter chain...", result.getAuthMethod());
                chain.doFilterKsso(req, res);
            }
        } else {
            auditLogFacade.loginFailed(result.getMaybeUsername().getOrElse("anonymous"), result.getAuthMethod(), result.getMessage());
            log.warn("Ended up in successful login path with unidentified result {}...", result);
            log.debug("Passing down filter chain...");
            chain.doFilterKsso(req, res);
        }
    }

    /**
     * Authenticates with the product and stores the failed-attempt count when the result carries
     * one. It then publishes the authenticated event and continues the chain. In the finally block
     * it asks the host to end the request's session even if the chain threw. A RuntimeException
     * from that step is only logged, so it never replaces an exception from the chain.
     */
    private void finishSuccessfulApiAuthLogin(HttpServletRequestFacade req, HttpServletResponseFacade res,
                                              FilterChainFacade chain, InterceptResult result, @NonNull Principal principal) {
        try {
            Option<Integer> maybeFailedLoginAttempts = result.getMaybeFailedLoginAttempts();
            hostApp.authenticateWithProduct(req, res, principal);

            // An empty count turns into a failed Try. Persisting is then skipped and the warning
            // handler runs; a failing setFailedLoginAttempts also ends there.
            maybeFailedLoginAttempts.toTry()
                    .peek(failedLoginAttempts -> log.debug("Persisting failed login attempts for {}: {}", UserManagerUtils.nullsafeUsernameOrAnonymous(principal), failedLoginAttempts))
                    .flatMapTry(failedLoginAttempts -> hostApp.setFailedLoginAttempts(principal, failedLoginAttempts))
                    .onFailure(e -> log.warn("Failed to persist login attempts during {} authentication:", result.getAuthMethod().getAlias(), e));

        } catch (Exception e) {
            log.warn("Problems fetching and/or persisting login attempts during {} authentication", result.getAuthMethod(), e);
        }

        hostApp.publishUserAuthenticatedEvent(principal, req, res);

        try {
            result.doFilter(req, res, chain)
                    .onFailure(t -> log.error("Could not pass down custom filter after successful login...", t))
                    .getOrElseThrow(t -> new RuntimeException(t));

        } finally {
            try {
                hostApp.invalidateApiRequestSession(res, req);
            } catch (RuntimeException e) {
                log.warn("Failed to end the session of a request authenticated with {}", result.getAuthMethod(), e);
            }
        }
    }

    /**
     * Picks the legacy or current SAML login entrypoint, matching the host's login experience.
     */
    private void addLoginScrips(HttpServletRequestFacade req) {
        log.trace("Adding login scripts");
        if (hostApp.shouldUseLegacyLoginExperience()) {
            webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-saml-legacy-login");
        } else {
            webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-saml-login");
        }
    }

    /**
     * When an IdP session is active, logs the user stored under "ksso.idp.session.user", or a
     * placeholder when that attribute is absent.
     */
    private void logSessionAttributes(HttpServletRequestFacade req) {
        if (idpConfManager.isIdpSessionActive(req)) {
            log.trace("KSSO session active for user " +
                    Option.of(req.getSession(false).getAttribute("ksso.idp.session.user"))
                            .map(String.class::cast)
                            .getOrElse("<anonoymous>"));
        }
    }

    /**
     * The original forward URI is passed through SanitizedLogStatement before it reaches the trace
     * log.
     */
    private void logForwardedRequest(HttpServletRequestFacade req) {
        if (isForwarded(req)) {
            SanitizedLogStatement.of(req.getAttribute("javax.servlet.forward.request_uri"))
                    .andThenLog(sanitizedAttribute -> log.trace("Initiating SSO on forwarded request from; {} to: {}",
                            sanitizedAttribute,
                            req.getRequestURI()));
        }
    }

    /**
     * Runs only for REST API paths with trace enabled. For each Authorization header only the text
     * before the first space is logged, e.g. "Bearer", never the credentials.
     */
    private void logAuthorizationHeaders(HttpServletRequestFacade req) {
        if (hostApp.isRestApi(HttpUrlUtils.getInternalPath(req))) {
            if (log.isTraceEnabled()) {
                Enumeration<String> authorizationHeaders = req.getHeaders("Authorization"); // This should not be done outside log.isTraceEnabled()

                int i = 0;
                while (authorizationHeaders.hasMoreElements()) {
                    log.trace("Authorization Headers:");
                    String header = authorizationHeaders.nextElement();
                    String scheme = header.split(" ")[0];
                    log.trace("Header Authorization " + i + ": " + scheme);
                    i++;
                }
            }
        }
    }

    public static boolean isPreemptivePathExcluded(HttpServletRequestFacade req, KerbConfManager kerbConfManager) {
        if (isForwarded(req)) {
            // Forwarded requests must not accidentally be excluded
            return false;
        }

        Set<String> excludedPaths = kerbConfManager.getRequireLoginExcludedPaths();

        // Paths are checked as conditionals on the dispatcher servlet path, even though the request path matters,
        // but this implies that we must also support checking for "everything following" path specs on the given path
        String dispatchedPath = HttpUrlUtils.getDispatchedInternalPath(req);

        // First we check if the dispatcher servlet path, is excluded:
        if (isPathExcluded(dispatchedPath, req.getQueryString(), excludedPaths)) {
            return true;
        }

        // The requested path is only checked when the dispatched path is the requested path or lies below it
        String requestedPath = HttpUrlUtils.getRequestedInternalPath(req);
        // Example: requested "/a" with dispatched "/a/index.jsp" continues, while requested "/x"
        // with dispatched "/a/index" returns false here.
        if (!isServedFromOrBelow(dispatchedPath, requestedPath)) {
            return false;
        }

        // Prefix the query string with a ?
        String query = req.getQueryString() == null ? "" : "?" + req.getQueryString();

        // Check the requested path, keeping a trailing slash from the raw path
        String requestedWithQuery = requestedPath + requestedTrailingSlash(req, requestedPath) + query;

        return startsWithExcludedPath(requestedWithQuery, excludedPaths);
    }

    /**
     * Public entry point that reads the exclusions from configuration and applies the same two
     * checks as the private overload.
     */
    public static boolean isPathExcluded(String dispatchedPath, String queryString, KerbConfManager kerbConfManager) {
        Set<String> excludedPaths = kerbConfManager.getRequireLoginExcludedPaths();
        return isPathExcluded(dispatchedPath, queryString, excludedPaths);
    }

    /**
     * @param dispatchedPath The path within the dispatch scope of the servlet, e.g. /rest/prototype/1 say the dispatch servlet path is /rest/
     * @param queryString The rest of the query string as indicated by "?"
     * @param excludedPaths Set of paths which may simply contain a star (*) wildcard character at the end.
     * @return true if the given resource is excluded or any resource below the given resource.
     */
    private static boolean isPathExcluded(String dispatchedPath, String queryString, Set<String> excludedPaths) {
        String withQuery = (queryString == null ? dispatchedPath : dispatchedPath + "?" + queryString);
        String withTrailingSlash = dispatchedPath + "/";
        return startsWithExcludedPath(withQuery, excludedPaths) ||
                startsWithExcludedPath(withTrailingSlash, excludedPaths);
    }

    /**
     * @param requestPath The path to check, inside the dispatch servlet scope, e.g. /rest/prototype/1 if deployed in /rest
     * @param excludedPaths Set of configured exclusions, either simple paths or paths ending in a star (all subpaths are then excluded)
     * @return true if the request path starts with any of the excluded paths, false otherwise
     */
    private static boolean startsWithExcludedPath(String requestPath, Set<String> excludedPaths) {
        for (String excludedPath : excludedPaths) {
            // A null entry stays null through decodePathOf, and a null prefix never matches in
            // startsWithIgnoreCase, so null entries are ignored.
            if (excludedPath != null && excludedPath.endsWith("*")) {
                excludedPath = excludedPath.substring(0, excludedPath.length() - 1);
            }

            String decodedExcludedPath = decodePathOf(excludedPath);
            if (StringUtils.startsWithIgnoreCase(requestPath, excludedPath) ||
                    StringUtils.startsWithIgnoreCase(requestPath, decodedExcludedPath)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isServedFromOrBelow(String dispatchedPath, String requestedPath) {
        // Appending the slash keeps sibling paths out. For requested "/a", dispatched "/ab" does
        // not start with "/a/" and is not equal, so it is not below.
        String directory = StringUtils.appendIfMissing(requestedPath, "/");
        return dispatchedPath.equals(requestedPath) || dispatchedPath.startsWith(directory);
    }

    private static String requestedTrailingSlash(HttpServletRequestFacade req, String requestedPath) {
        boolean rawPathEndsWithSlash = HttpUrlUtils.getInternalPath(req).endsWith("/");
        return rawPathEndsWithSlash && !requestedPath.endsWith("/") ? "/" : "";
    }

    /**
     * Not the same as url decoding: the path part before an optional question mark is soft decoded,
     * with pluses kept as literal pluses. The query part is left as it is.
     *
     * @param configuredPath A configured path, optionally followed by a query string
     * @return the given configured path with escapes except for pluses decoded
     */
    private static String decodePathOf(String configuredPath) {
        // Null passes through so startsWithExcludedPath can skip null entries.
        if (configuredPath == null) return null;

        // Only the first '?' splits path from query, and the query part, '?' included, is appended
        // back unchanged.
        int queryStart = configuredPath.indexOf('?');

        String path = queryStart < 0 ? configuredPath : configuredPath.substring(0, queryStart);
        String query = queryStart < 0 ? "" : configuredPath.substring(queryStart);

        // Pluses are escaped to %2B before decoding, so they come out of the decoding step as
        // literal pluses instead of spaces.
        String pathWithLiteralPlus = path.replace("+", "%2B");
        String decodedPath = HttpUrlUtils.softUrlDecode(pathWithLiteralPlus);

        return decodedPath + query;
    }


    // ==================== Private methods =========================

    private boolean isRequestMapped(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        // Checks run in this order and the first true one maps the request. The reasons are: a
        // host mapping; force-login with require-login on and no exclusion; a login request;
        // manual login or logout pages when a provider forces re-login; the JSM logout page with
        // its own setting; Kerberos for REST; an API token; a resource-server JWT; a Basic auth
        // username; a header username; or a credential request blocked by the REST restriction.
        String internalPath = HttpUrlUtils.getInternalPath(req);
        if (hostApp.isRequestMapped(req, internalPath)) {
            log.trace("isRequestMapped({}) => TRUE", internalPath);
            return true;
        }
        // A force-login mapping only counts when require-login is enabled and the path is not
        // excluded.
        if (hostApp.isForceLoginRequestMapped(req) && kerbConfManager.isRequireLogin() && !isPreemptivePathExcluded(req, kerbConfManager)) {
            log.trace("isRequireLogin({}) => true", internalPath);
            return true;
        }
        if (hostApp.isLoginRequest(req)) {
            log.trace("isLoginRequest({}) => true", internalPath);
            return true;
        }

        if (hostApp.shouldLoginManually(req, resp) && idpConfManager.isAnyProviderForcingReLoginAfterLogout()) {
            log.trace("shouldLoginManually() && isAnyProviderForcingReLoginAfterLogout() ({}) => true", internalPath);
            return true;
        }
        if (hostApp.isLogoutPage(req) && idpConfManager.isAnyProviderForcingReLoginAfterLogout()) {
            log.trace("isLogoutPage() && isAnyProviderForcingReLoginAfterLogout() ({}) => true", internalPath);
            return true;
        }
        if (hostApp.isJsmLogoutPage(req) && idpConfManager.isAnyProviderForcingReLoginAfterLogoutForJsm()) {
            return true;
        }

        if (hostApp.shouldTryKerberosForRest(req, internalPath)) {
            log.trace("shouldTryKerberosForRest({}) => true", internalPath);
            return true;
        }

        if (hostApp.shouldTryApiTokenAuthentication(req)) {
            log.trace("shouldTryApiAuthentication({}) => true", internalPath);
            return true;
        }

        if (hostApp.shouldValidateJwtAsResourceServer(req)) {
            log.trace("shouldValidateJwtAsResourceServer({}) => true", internalPath);
            return true;
        }

        // Any Basic auth header carrying a username maps the request, whatever its path.
        if (HttpUrlUtils.getUsernameFromBasicAuthHeader(req).isDefined()) {
            log.trace("getUsernameFromBasicAuthHeader({}) => true", internalPath);
            return true;
        }

        if (StringUtils.isNotEmpty(requestInterceptor.getUsernameFromHeader(req))) {
            log.trace("getUsernameFromHeader({}) => true", internalPath);
            return true;
        }

        if (requestInterceptor.isCredentialRequestBlockedByRestApiRestriction(req)) {
            log.trace("isCredentialRequestBlockedByRestApiRestriction({}) => true", internalPath);
            return true;
        }

        log.trace("isRequestMapped({}) => FALSE", internalPath);
        return false;
    }

    /**
     * Authenticates with the product, setting the remember-me cookie when enabled. It then counts
     * a success in the Kerberos statistics, sets "Persistent-Auth: false", and lets the host's
     * post-login action handle the rest of the request.
     */
    private void finishSuccessfulKerberosLogin(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal principal, FilterChainFacade chain) throws IOException {
        authenticateWithProduct(req, res, principal);
        kerbConfManager.getStats().success();
        res.setHeader("Persistent-Auth", "false");

        log.trace("Kerberos ticket OK -> login success");

        hostApp.postSuccessfulLoginWithKerberosAction(principal, req, res, chain);
    }

    private boolean isForceUIForTest(HttpServletRequestFacade req) {
        String qry = req.getQueryString();
        // A plain substring test on the raw query, so the marker works with or without a value.
        return qry != null && qry.contains("forceUIForTest");
    }

    private boolean querystringHas(String queryStringPart, HttpServletRequestFacade req) {
        // StringUtils.contains returns false for a null query, so requests without a query string
        // never match.
        return StringUtils.contains(req.getQueryString(), queryStringPart);
    }

    private void toggleKerberosSessionFromQueryString(HttpServletRequestFacade req) {
        // "nokerberosSession" also contains "kerberosSession", so the "no" form must be tested
        // first; otherwise it would remove the flag it meant to set.
        if (querystringHas("nokerberosSession", req)) {
            req.getSessionKsso().setAttribute("nokerberosSession", Boolean.TRUE);
        } else if (querystringHas("kerberosSession", req)) {
            req.getSessionKsso().removeAttribute("nokerberosSession");
        }
    }

    /***********************************************************************************************************
     * Return true if this request had been forwarded to us from somewhere else.
     ***********************************************************************************************************/
    private static boolean isForwarded(HttpServletRequestFacade req) {
        // The servlet container sets this attribute on a RequestDispatcher forward, holding the
        // URI of the original request.
        return (req.getAttribute("javax.servlet.forward.request_uri") != null);
    }

    /***********************************************************************************************************
     * Returns true if one of the products in the filter init parameter "products" matches this instance of
     * JIRA, Confluence etc.
     ***********************************************************************************************************/
    private boolean isProductMatch() {
        // Returns true on the first configured product the host application accepts; an empty list
        // gives false.
        for (String product : products) {
            if (hostApp.isProductMatch(product))
                return true;
        }
        return false;
    }

    /**
     * Redirects straight to an identity provider only when all of these hold: federated SSO is
     * enabled, the host names an instant-redirect provider, the user has no remember-me cookie,
     * the user agent is not disabled for IdPs, and either forced login applies or this is the main
     * login page. Forced login needs a force-login mapping, require-login and force-login
     * together. Otherwise the host performs its normal login dispatch.
     */
    private void dispatchToLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain)
            throws IOException {

        log.trace("is response committed {}", resp.isCommitted());
        // Check if we are supposed to automatically forward the user to a login provider,
        // if so the user is redirected to the identity provider
        IdpConfiguration autoRedirect = hostApp.getInstantRedirectProvider(req, resp, loginScriptCondition);
        if (idpConfManager.isFederatedSsoEnabled() && autoRedirect != null
                && !RemembermeUtils.userHasRememberMeCookie(req, kerbConfManager)
                && (((hostApp.isForceLoginRequestMapped(req) && kerbConfManager.isRequireLogin() && kerbConfManager.isForceLogin()) ||
                hostApp.isMainLoginPage(req)))
                && !kerbConfManager.isIdpDisabledUserAgent(req.getHeader("User-Agent"))) {
            performInstantRedirect(req, resp, autoRedirect);

        } else {
            hostApp.dispatchToLogin(req, resp, chain);
        }
    }

    /***********************************************************************************************************
     * Invoked when the login page should be redirected directly to a identity provider because federated sso
     * is enabled. Redirects to a page that will communicate with the IdP based on the administrative settings.
     ***********************************************************************************************************/
    protected final void performInstantRedirect(HttpServletRequestFacade req, HttpServletResponseFacade resp, IdpConfiguration idpConfiguration) throws IOException {
        // Builds the return URL, stores it for later unless it is a REST call, and writes an HTML
        // page that redirects to the IdP login with that URL as target. A target from the host
        // wins. Otherwise the current URI and query are used. On the main login page a target
        // parameter with value "/" is added when missing: no query gives "?<name>=/", and "?a=1"
        // gives "?a=1&<name>=/".
        String target = hostApp.getRedirectTarget(req);
        ContextAware pathHelper = ContextAware.of(req);

        resp.setContentType("text/html");
        String url;
        if(target != null) {
            url = target;

        } else {
            String qs = (req.getQueryString() != null ? "?" + req.getQueryString() : "");
            // Add the target parameter to the query string if we are on a login page
            if (hostApp.isMainLoginPage(req)) {
                // The check looks for the parameter name anywhere in the query, so any occurrence
                // leaves the query unchanged.
                if(StringUtils.isNotBlank(qs) && !StringUtils.contains(qs, hostApp.getTargetParameterName())) {
                    qs = qs + "&" + hostApp.getTargetParameterName() + "=/";
                } else if(StringUtils.isBlank(qs)) {
                    qs = "?" + hostApp.getTargetParameterName() + "=/";
                }
            }
            url = req.getRequestURI() + qs;

            log.trace("Instant redirect: Target value built from query string: " + url);
        }

        // Avoid storing REST API call as instant login url
        if (!StringUtils.contains(url, pathHelper.path("/rest/"))) {
            req.getSessionKsso().setAttribute("samlInstantLoginUrl", url);
        }

        // Add URL to the IdP on the form http://idpUrl/initFlowURL?target=http%3A%2F%2Fserver%2Fpath%3Aparams
        url = idpConfManager.getServiceProviderLoginUrl(req, idpConfiguration.getId()) + "?target=" + HttpUrlUtils.urlEncode(url);

        log.trace("Instant redirect: Return value sent to IdP: " + url);

        // Append hd parameter for hosted domains
        if (idpConfiguration.isHostedDomain() && idpConfiguration.getKnownDomains().iterator().hasNext()) {
            url += "&hd=" + idpConfiguration.getKnownDomains().iterator().next();
        }
        // The page refreshes after one second. The URL is HTML-escaped because it sits inside an
        // attribute value.
        resp.getWriter().print("<html>" +
                "<head>" +
                "<link rel=\"icon\" href=\"data:image/x-icon;base64,AA==\" />" +
                "<meta http-equiv=\"refresh\" content=\"1;URL='" + StringEscapeUtils.escapeHtml4(url) + "'\" />" +
                "</head>" +
                "<p>Redirecting to sign-on..</p>" +
                "</html>");
    }

    /**
     * The filter holds no resources that need releasing.
     */
    public void destroy() {
        // Nothing
    }

    private Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal user) {
        return authenticateWithProduct(req, res, user, kerbConfManager, hostApp);
    }

    /**
     * When remember-me cookies are enabled, the cookie is set for the user's name before the host
     * authenticates. The host's returned principal is passed back. Being public and static, it
     * lets other code reuse this step with its own configuration and host application.
     */
    public static Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal user, KerbConfManager kerbConfManager, HostApp hostApp) {
        if (kerbConfManager.isRemembermeCookieEnabled()) {
            hostApp.setRememberMeCookie(req, res, user.getName());
        }
        return hostApp.authenticateWithProduct(req, res, user);
    }
}
