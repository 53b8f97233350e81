/*
 * Serves the page where a logged-in user who is not a system admin manages their own API tokens.
 * GET sends system admins to the admin token page; for everyone else it stores a per-session CSRF
 * token and renders the template from buildModel. POST first checks that token against the
 * "krb_token" parameter and refuses changes in read-only mode. It then deletes one token, deletes
 * the user's expired tokens, or creates a new one, and re-renders the same template with the
 * outcome merged into the model. buildModel combines configuration, the user's tokens,
 * request-driven filters and pagination.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.kantegasso.runtimetrust.Fingerprint;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import io.vavr.Tuple;
import io.vavr.control.Option;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.RequireLoggedInUserServlet;
import org.obredor.atlaskerb.pagination.Paginator;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.UserManagerUtils;

public class ApiTokenUserServlet extends RequireLoggedInUserServlet {

    private final ApiTokenService apiTokenService;
    private final TemplateRenderer renderer;
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;
    private final UserLookupService userLookupService;
    /**
     * Source of the random bytes for CSRF tokens; one instance is shared by all requests this
     * servlet handles.
     */
    private final SecureRandom random = new SecureRandom();

    @Inject
    public ApiTokenUserServlet(
            RequireAdminServletDependencyBucket requireAdminServletDependencyBucket,
            ApiTokenService apiTokenService) {
        super(requireAdminServletDependencyBucket.getUserManager(),
                requireAdminServletDependencyBucket.getLoginUriProvider());
        this.apiTokenService = apiTokenService;
        this.renderer = requireAdminServletDependencyBucket.getTemplateRenderer();
        this.userManager = requireAdminServletDependencyBucket.getUserManager();
        this.applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
        this.kerbConfManager = requireAdminServletDependencyBucket.getKerbConfManager();
        this.userLookupService = requireAdminServletDependencyBucket.getUserLookupService();
    }

    @Override
    @SuppressWarnings("squid:S1192")
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // System admins never see this page and are redirected to the api-tokens servlet under the
        // plugin's base key.
        if (HttpUrlUtils.isSystemAdmin(userManager, req)) {
            resp.sendRedirect(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart() + "/api-tokens");
        } else {
            // Creates the session token that doPostKsso later compares with the krb_token
            // parameter. An existing token is kept, so several forms opened in one session all
            // stay valid.
            ensureCsrfTokenInSession(req);

            Map<String, Object> model = buildModel(req);
            model.put("isInReadOnlyMode", apiTokenService.isProductInReadOnlyMode());
            resp.setContentType("text/html");
            renderer.render("templates/atlaskerb/api-tokens-user.vm", model, resp.getWriter());
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The CSRF check comes first, so a failing POST gets status 400 and the csrf-failed page
        // built from newModel only, and no token is read, deleted or created.
        if (!hasValidCsrfToken(req)) {
            Map<String, Object> model = newModel(req);
            model.put("displayName", applicationProperties.getDisplayName());
            resp.setContentType("text/html");
            resp.setStatus(400);
            renderer.render("templates/atlaskerb/csrf-failed.vm", model, resp.getWriter());
        } else if (apiTokenService.isProductInReadOnlyMode()) {
            resp.sendError(403, "API tokens are disabled in read-only mode");
        } else {
            Map<String, Object> protoModel = new HashMap<>();
            // The operation parameter selects the action: "delete", "removeMyExpiredTokens", or
            // any other value, including none, which creates a token.
            if ("delete".equals(req.getParameter("operation"))) {
                // The lookup uses both the token id and the current username, so only a token that
                // findTokenByIdAndUsername returns for that user is deleted. A missing id or user
                // becomes "", and Option.of turns a null result into an empty option, so delete is
                // then skipped.
                Option.of(
                        Tuple.of(
                            Option.of(req.getParameter("tokenId")).getOrElse(""),
                            UserManagerUtils.extractUsername(userManager.getRemoteUser(req)).getOrElse("")
                        ).apply(apiTokenService::findTokenByIdAndUsername))
                    .forEach(apiTokenService::delete);

                buildModelAndRenderTemplate(req, resp, protoModel);
            } else if ("removeMyExpiredTokens".equals(req.getParameter("operation"))) {
                // Passes only the current user's tokens, so only that user's expired tokens are
                // removed.
                deleteExpiredTokens(getCurrentUserTokensRepresentation(req, userManager, apiTokenService), req, apiTokenService);
                buildModelAndRenderTemplate(req, resp, protoModel);
            } else {
                // When a token is created, its value goes into protoModel as newApiToken so the
                // rendered page can show it. If none is returned, the page is rendered without it.
                Option<String> maybeToken = apiTokenService.createAndPersistToken(req);
                if (maybeToken.isDefined()) {
                    protoModel.put("newApiToken", maybeToken.get());
                }
                buildModelAndRenderTemplate(req, resp, protoModel);
            }
        }
    }

    private void ensureCsrfTokenInSession(HttpServletRequestFacade req) {
        // Makes a token only when the session has none: 32 random bytes are reduced to their SHA-1
        // fingerprint, and that string is stored.
        if (req.getSessionKsso().getAttribute("krb_csrf_token") == null) {
            byte[] tokenBytes = new byte[32];
            random.nextBytes(tokenBytes);
            req.getSessionKsso().setAttribute("krb_csrf_token", Fingerprint.sha1Fingerprint(tokenBytes));
        }
    }

    private static boolean hasValidCsrfToken(HttpServletRequestFacade req) {
        Object sessionToken = req.getSessionKsso().getAttribute("krb_csrf_token");
        // The session value is the receiver of equals, so a missing krb_token parameter (null) or
        // a session without a token both fail the check.
        return sessionToken != null && sessionToken.equals(req.getParameter("krb_token"));
    }

    /**
     * Deletes every expired entry in the given list, looking each one up again by its numeric id
     * turned into a string. Which tokens are eligible depends entirely on the list the caller
     * passes.
     */
    public static void deleteExpiredTokens(List<ApiTokenUtil.ApiTokenRepresentation> allUsersTokens, HttpServletRequestFacade req, ApiTokenService apiTokenService) {
        for (ApiTokenUtil.ApiTokenRepresentation token : allUsersTokens) {
                if (token.isExpired()) {
                    apiTokenService.delete(apiTokenService.findTokenById(Integer.toString(token.getId())));
                }
            }
    }

    private void buildModelAndRenderTemplate(HttpServletRequestFacade req, HttpServletResponseFacade resp,
                                             Map<String, Object> protoModel) throws IOException {
        Map<String, Object> model = buildModel(req);
        // protoModel entries are merged last, so they replace any same-named keys set by
        // buildModel.
        model.putAll(protoModel);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-user.vm", model, resp.getWriter());
    }

    private Map<String, Object> buildModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);
        model.put("displayName", applicationProperties.getDisplayName());
        Option<String> maybeUsername = UserManagerUtils.extractUsername(userManager.getRemoteUser(req));
        model.put("isApiTokensEnabled",  kerbConfManager.isApiTokensEnabled());

        long maximumTokenDuration;
        boolean userApiTokenEnabled = false;
        // With USER_GROUPS, the maximum duration comes from the user's groups, and a result of 0
        // leaves token creation disabled for that user.
        if (kerbConfManager.getApiTokenUserPermission() == ApiTokenUtil.TokenUserPermission.USER_GROUPS) {
            maximumTokenDuration = apiTokenService.userGroupMaximumTimeRestriction(maybeUsername.get());
            if (maximumTokenDuration != 0) {
                userApiTokenEnabled = true;
            }

            model.put("durationOptions", ApiTokenUtil.DatePair.getDurationOptionsRestricted(maximumTokenDuration));
            // putIfAbsent here, and again below, makes the group limit win over the global one.
            // For example, a 30-day group limit in milliseconds stays in the model even if the
            // global limit is 90 days.
            model.putIfAbsent("maximumTokenDuration", ApiTokenUtil.Time.convertMillisToDays(maximumTokenDuration));
            model.putIfAbsent("maximumTokenDurationMillis", maximumTokenDuration);
        } else if (kerbConfManager.getApiTokenUserPermission() == ApiTokenUtil.TokenUserPermission.ALL_USERS) {
            // ALL_USERS enables tokens without a group lookup; any other permission leaves
            // userApiTokenEnabled false.
            userApiTokenEnabled = true;
        }

        model.put("isUserApiTokenEnabled", userApiTokenEnabled);
        model.put("username", maybeUsername.getOrNull());

        List<ApiTokenUtil.ApiTokenRepresentation> tokens = getCurrentUserTokensRepresentation(req, userManager, apiTokenService);
        // Computed before filtering, so the page can tell "no tokens at all" apart from "nothing
        // matches the filters".
        model.put("isEmptyTokens", tokens.isEmpty());

        List<ApiTokenUtil.ApiTokenRepresentation> tokensFiltered = getFilteredTokens(req, model, tokens);

        Paginator<ApiTokenUtil.ApiTokenRepresentation> paginator = new Paginator<>();
        // Pagination works on the filtered list, and its entries are merged into the model.
        Map<String, Object> paginationMap = paginator.handlePagination(req, tokensFiltered);
        model.putAll(paginationMap);

        // Fallback used when no group limit was set above, that is, for every permission other
        // than USER_GROUPS.
        maximumTokenDuration = kerbConfManager.getApiTokensUserMaxTimeRestriction();
        model.putIfAbsent("durationOptions", ApiTokenUtil.DatePair.getDurationOptionsRestricted(maximumTokenDuration));
        model.putIfAbsent("maximumTokenDuration", ApiTokenUtil.Time.convertMillisToDays(maximumTokenDuration));
        model.putIfAbsent("maximumTokenDurationMillis", maximumTokenDuration);
        return model;
    }

    private List<ApiTokenUtil.ApiTokenRepresentation> getFilteredTokens(HttpServletRequestFacade req, Map<String, Object> model, List<ApiTokenUtil.ApiTokenRepresentation> tokens) {
        List<ApiTokenUtil.ApiTokenRepresentation> filteredTokens = new ArrayList<>();
        // Despite the names, "true" sets filterExpiredTokens, which hides expired tokens, and
        // "false" hides active ones. Any other value enables neither, and the chosen value is
        // echoed into the model.
        boolean filterExpiredTokens = req.getParameter("tokenActiveFilter") != null && req.getParameter("tokenActiveFilter").equals("true");
        boolean filterNonExpiredTokens = req.getParameter("tokenActiveFilter") != null && req.getParameter("tokenActiveFilter").equals("false");
        boolean filterTokenName = req.getParameter("tokenNameFilter") != null && !req.getParameter("tokenNameFilter").isEmpty();
        if (filterExpiredTokens) {
            model.put("tokenActiveFilter", true);
        }

        if (filterNonExpiredTokens) {
            model.put("tokenActiveFilter", false);
        }

        if (filterTokenName) {
            model.put("tokenNameFilter", req.getParameter("tokenNameFilter"));
        }

        // If no filter is enabled, all tokens are kept.
        if (! (filterExpiredTokens || filterNonExpiredTokens || filterTokenName)) {
            filteredTokens.addAll(tokens);
        } else {
            String tokenNameParam = req.getParameter("tokenNameFilter");
            for (ApiTokenUtil.ApiTokenRepresentation token : tokens) {

                boolean isExpired = token.isExpired();
                boolean matchesTokenName = tokenNameParam != null && token.getAlias().toUpperCase().contains(tokenNameParam.toUpperCase());

                // A token is dropped when any enabled filter rejects it, and names match as a
                // case-insensitive substring. With tokenActiveFilter=true and tokenNameFilter
                // "ci", an expired "CI-build" is dropped by the expiry test, an active "deploy" by
                // the name test, and an active "ci-job" is kept.
                if (!((filterExpiredTokens && isExpired) || (filterNonExpiredTokens && !isExpired) || (filterTokenName && !matchesTokenName))) {
                    filteredTokens.add(token);
                }
            }
        }
        return filteredTokens;
    }

    public static List<ApiTokenUtil.ApiTokenRepresentation> getCurrentUserTokensRepresentation(HttpServletRequestFacade req, UserManager userManager, ApiTokenService apiTokenService) {
        // With no remote user or no extractable username, this yields an empty list. Otherwise
        // each of the user's entities is wrapped as a representation, and the result is returned
        // as a java.util.List.
        return UserManagerUtils.extractUsername(userManager.getRemoteUser(req))
                .map(apiTokenService::findTokensByUsername)
                .map(io.vavr.collection.List::ofAll)
                .getOrElse(io.vavr.collection.List.empty())
                .map((ApiTokenEntity apiToken) -> new ApiTokenUtil.ApiTokenRepresentation(apiToken, userManager, apiTokenService))
                .asJava();
    }
}
