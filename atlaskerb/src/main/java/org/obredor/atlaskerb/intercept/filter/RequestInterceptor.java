/*
 * Runs the main filter's intercepts on a request, in the order given, and returns the first result
 * that is not NEXT_INTERCEPT (NEXT_INTERCEPT when every intercept defers). Each intercept looks at
 * one thing: a login the host already has, the licence, an anonymous browsing session, an
 * Authorization scheme the plug-in leaves to the product, a password login while traditional login
 * is prevented, single sign-on on the login page, and require login for pages and REST; and the
 * credentials a request carries: API tokens (and the REST API restricted to them), a trusted
 * header's username, OAuth resource-server JWTs and Kerberos tickets (KerberosAuthenticator).
 */
package org.obredor.atlaskerb.intercept.filter;

import com.atlassian.sal.api.web.context.HttpContext;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Try;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.diagnostics.FailureListener;
import org.obredor.atlaskerb.hostapp.DefaultHostApp;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.intercept.model.Intercept;
import org.obredor.atlaskerb.intercept.model.InterceptExitCondition;
import org.obredor.atlaskerb.intercept.model.InterceptResult;
import org.obredor.atlaskerb.kerberos.KerberosAuthenticator;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.resourceserver.login.ResourceServerTokenValidator;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestInterceptor {

    private static final Logger log = LoggerFactory.getLogger(RequestInterceptor.class);

    private final HttpContext httpContext;
    private final FailureListener failureListener;
    private final AuditLogFacade auditLogFacade;
    private final KerbConfManager kerbConfManager;
    private final UserLookupService userLookupService;
    private final ApiTokenService apiTokenService;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;
    private final SsoScriptLoginHookUrlReadingCondition condition;
    private final ResourceServerTokenValidator tokenValidator = new ResourceServerTokenValidator();
    private final KerberosAuthenticator kerberosAuthenticator;

    public RequestInterceptor(HttpContext httpContext, FailureListener failureListener, AuditLogFacade auditLogFacade,
                              RequireAdminServletDependencyBucket bucket, SsoScriptLoginHookUrlReadingCondition condition) {
        this.httpContext = httpContext;
        this.failureListener = failureListener;
        this.auditLogFacade = auditLogFacade;
        this.kerbConfManager = bucket.getKerbConfManager();
        this.userLookupService = bucket.getUserLookupService();
        this.apiTokenService = bucket.getApiTokenService();
        this.hostApp = bucket.getHostApp();
        this.idpConfManager = bucket.getIdpConfManager();
        this.condition = condition;
        this.kerberosAuthenticator = new KerberosAuthenticator(kerbConfManager, userLookupService, hostApp);
    }

    public InterceptResult intercept(HttpServletRequestFacade req, HttpServletResponseFacade res, List<Intercept> order) {
        for (Intercept intercept : order) {
            InterceptResult result = run(intercept, req, res);
            if (result.getType() != InterceptExitCondition.NEXT_INTERCEPT) {
                log.trace("{} decided {}", intercept, result);
                if (result.getType() == InterceptExitCondition.LOGIN_FAILED) {
                    failureListener.loginFailed(result.getAuthMethod(), result.getMessage());
                }
                return result;
            }
        }
        return InterceptResult.nextIntercept();
    }

    private InterceptResult run(Intercept intercept, HttpServletRequestFacade req, HttpServletResponseFacade res) {
        switch (intercept) {
            case REQUIRE_API_TOKEN_FOR_REST_API_ACCESS:
                return isCredentialRequestBlockedByRestApiRestriction(req)
                        ? InterceptResult.blockRestRequest("The REST API takes API tokens only")
                        : InterceptResult.nextIntercept();
            case API_TOKEN:
                return hostApp.shouldTryApiTokenAuthentication(req) ? loginWithApiToken(req) : InterceptResult.nextIntercept();
            case USERNAME_FROM_HEADER:
                return loginWithHeaderUsername(req);
            case OAUTH_RESOURCE_SERVER:
                return hostApp.shouldValidateJwtAsResourceServer(req) ? loginWithResourceServerToken(req) : InterceptResult.nextIntercept();
            case ALREADY_LOGGED_IN:
                return hostApp.isLoggedIn(req) ? InterceptResult.passDown("The user is already logged in") : InterceptResult.nextIntercept();
            case LICENSE:
                return idpConfManager.isLicenseValid() ? InterceptResult.nextIntercept()
                        : InterceptResult.passDown("No valid licence: the product's own login handles the request");
            case ANONYMOUS_BROWSING:
                return isAnonymousBrowsingSession(req) ? InterceptResult.passDown("SSO-verified anonymous browsing")
                        : InterceptResult.nextIntercept();
            case OTHER_AUTH_TOKEN:
                return hasOtherAuthorizationScheme(req) ? InterceptResult.passDown("An Authorization scheme for the product")
                        : InterceptResult.nextIntercept();
            case HANDLE_TRADITIONAL_LOGIN:
                return handleTraditionalLogin(req);
            case KERBEROS:
                return kerberosAuthenticator.intercept(req, res);
            case FEDERATED_SSO:
                return hostApp.isMainLoginPage(req) && !hostApp.shouldLoginManually(req, res)
                        && !SsoScriptLoginHookUrlReadingCondition.shouldAbortSso(req) && condition.shouldDoFederatedSSO(req)
                        ? InterceptResult.dispatchToLogin("Single sign-on from the login page", (q, r) -> { })
                        : InterceptResult.nextIntercept();
            case REQUIRE_AUTHENTICATION_FOR_REST_API:
                // A call with credentials of its own is left to the product's authentication.
                return kerbConfManager.isRequireLogin() && hostApp.isRestApi(HttpUrlUtils.getDispatchedInternalPath(req))
                        && req.getHeader("Authorization") == null && !hostApp.isLoggedIn(req)
                        && !AtlasKerberosMainAuthFilter.isPreemptivePathExcluded(req, kerbConfManager)
                        ? InterceptResult.blockRestRequest("Require login: anonymous REST access refused")
                        : InterceptResult.nextIntercept();
            case REQUIRE_LOGIN:
                if (condition.shouldRequireLogin(req)) {
                    SsoScriptLoginHookUrlReadingCondition.markSentToLoginByRequireLogin(req);
                    return InterceptResult.dispatchToLogin("Require login", (q, r) -> { });
                }
                return InterceptResult.nextIntercept();
            case PASS_DOWN_FILTER_CHAIN:
                return InterceptResult.passDown("No intercept handled the request");
            default:
                return InterceptResult.nextIntercept();
        }
    }

    private static boolean isAnonymousBrowsingSession(HttpServletRequestFacade req) {
        HttpSession session = req.getSession(false);
        return session != null && session.getAttribute(DefaultHostApp.ANONYMOUS_BROWSING_SESSION_KEY) != null;
    }

    /** Basic and Negotiate are the plug-in's own, and so is a bearer token for a resource server. */
    private boolean hasOtherAuthorizationScheme(HttpServletRequestFacade req) {
        String authorization = req.getHeader("Authorization");
        if (StringUtils.isBlank(authorization) || hostApp.shouldValidateJwtAsResourceServer(req)) {
            return false;
        }
        String scheme = StringUtils.substringBefore(authorization.trim(), " ");
        return !"Basic".equalsIgnoreCase(scheme) && !"Negotiate".equalsIgnoreCase(scheme);
    }

    /**
     * A password login, by form or REST, while traditional login is prevented goes through only
     * for a user an exception lets through (a directory or group allowed, or not in a blocked
     * group); an unknown user is refused.
     */
    private InterceptResult handleTraditionalLogin(HttpServletRequestFacade req) {
        if (!kerbConfManager.isTraditionalLoginPrevented() || !hostApp.isLoginRequest(req)) {
            return InterceptResult.nextIntercept();
        }
        String username = loginUsername(req);
        List<com.atlassian.crowd.embedded.api.Directory> directories = userLookupService.getCachedDirectoriesAllowingTraditionalLogin();
        if (username != null && userLookupService.isUserInAllowedDirectoryOrGroup(
                directories == null ? List.of() : directories, hostApp,
                kerbConfManager.getTraditionalLoginAllowedGroups(), kerbConfManager.getTraditionalLoginBlockedGroups(),
                username, AuthMethod.LOCAL_LOGIN)) {
            return InterceptResult.passDown("Traditional login allowed for " + username);
        }
        String message = "Traditional login is prevented for " + StringUtils.defaultString(username, "an unknown user");
        return InterceptResult.loginFailed(username, AuthMethod.LOCAL_LOGIN, message,
                (q, r) -> r.sendError(401, message));
    }

    /** The form's username, else the "username" of a JSON body. */
    private String loginUsername(HttpServletRequestFacade req) {
        String username = hostApp.legacyGetLoginRequestUsername(req);
        if (username != null) {
            return username;
        }
        return Try.of(() -> new JSONObject(IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8)).optString("username", null))
                .getOrNull();
    }

    /**
     * The username the configured trusted header names, taken only when the server connecting
     * (the request's remote address, not a forwarded one) is on the allowed list; null otherwise.
     */
    public String getUsernameFromHeader(HttpServletRequestFacade req) {
        String header = kerbConfManager.getUsernameFromHeaderName();
        if (StringUtils.isBlank(header) || StringUtils.isBlank(req.getHeader(header))) {
            return null;
        }
        List<String> allowed = List.of(StringUtils.split(kerbConfManager.getHeaderUsernameIpUnblockedListAsString(), ", \n"));
        if (!allowed.contains(req.getRemoteAddr())) {
            log.warn("Ignored the {} header from {}, which is not on the allowed list", header, req.getRemoteAddr());
            return null;
        }
        return req.getHeader(header).trim();
    }

    private InterceptResult loginWithHeaderUsername(HttpServletRequestFacade req) {
        String username = getUsernameFromHeader(req);
        if (username == null) {
            return InterceptResult.nextIntercept();
        }
        return found(userLookupService.resolveUser(username), username, AuthMethod.USERNAME_FROM_HEADER);
    }

    private InterceptResult loginWithResourceServerToken(HttpServletRequestFacade req) {
        String token = StringUtils.substringAfter(StringUtils.defaultString(req.getHeader("Authorization")).trim(), " ").trim();
        return tokenValidator.validate(token, hostApp.getResourceServerConfManager().getResourceServers())
                .map(username -> found(userLookupService.resolveUser(username), username, AuthMethod.RESOURCE_SERVER_JWT_AUTH))
                .getOrElseGet(e -> InterceptResult.loginFailed(null, AuthMethod.RESOURCE_SERVER_JWT_AUTH,
                        "The access token does not check out: " + e.getMessage(), RequestInterceptor::refuseBearer));
    }

    /**
     * A found, active user logs in; anyone else is refused. A resource-server login carries the
     * user's failed-attempt count, which the main filter keeps after the product's login.
     */
    private InterceptResult found(PrincipalEntry entry, String username, AuthMethod authMethod) {
        if (entry.getUserState() == PrincipalEntry.UserState.FOUND && entry.getPrincipal().isPresent()) {
            Principal principal = entry.getPrincipal().get();
            return InterceptResult.loginSuccess(principal, authMethod, "Logged in " + username, authMethod == AuthMethod.RESOURCE_SERVER_JWT_AUTH
                    ? hostApp.getFailedLoginAttempts(principal).getOrNull() : null, null);
        }
        return InterceptResult.loginFailed(username, authMethod, "No active user " + username,
                authMethod == AuthMethod.RESOURCE_SERVER_JWT_AUTH ? RequestInterceptor::refuseBearer : (q, r) -> r.sendError(401));
    }

    private static void refuseBearer(HttpServletRequestFacade req, HttpServletResponseFacade res) throws java.io.IOException {
        res.setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        res.sendError(401);
    }

    /** Basic credentials other than an API token on a REST request, while the REST API takes API tokens only. */
    public boolean isCredentialRequestBlockedByRestApiRestriction(HttpServletRequestFacade req) {
        if (!kerbConfManager.isRestApiRestrictedToApiTokens() || !hostApp.isRestApi(HttpUrlUtils.getDispatchedInternalPath(req))) {
            return false;
        }
        return HttpUrlUtils.getCredentialsFromBasicAuthHeader(HttpUrlUtils.getBasicAuthHeader(req))
                .exists(credentials -> !apiTokenService.isValidToken(credentials._1(), credentials._2()));
    }

    /**
     * Basic credentials whose password is one of the user's unexpired API tokens log the user in,
     * keeping the user's failed-attempt count; the request goes on without the Authorization
     * header, which the product would take for a password. Anything else is left to the next
     * intercept.
     */
    private InterceptResult loginWithApiToken(HttpServletRequestFacade req) {
        return HttpUrlUtils.getCredentialsFromBasicAuthHeader(HttpUrlUtils.getBasicAuthHeader(req))
                .filter(credentials -> apiTokenService.isValidToken(credentials._1(), credentials._2()))
                .map(credentials -> userLookupService.resolveUser(credentials._1()))
                .filter(entry -> entry.getUserState() == PrincipalEntry.UserState.FOUND && entry.getPrincipal().isPresent())
                .map(entry -> entry.getPrincipal().get())
                .map(principal -> InterceptResult.loginSuccess(principal, AuthMethod.API_TOKEN, "Logged in with an API token",
                        hostApp.getFailedLoginAttempts(principal).getOrNull(), HttpUrlUtils.removeAuthHeader(req)))
                .getOrElse(InterceptResult::nextIntercept);
    }
}
