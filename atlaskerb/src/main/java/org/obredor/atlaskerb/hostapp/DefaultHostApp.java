/*
 * The product-neutral part of every host adapter: it holds the host's SAL and Crowd services and
 * the plug-in's settings, and has the path, REST, session and response helpers that each product
 * subclass tunes. Require-login mappings are context-relative paths; one ending in "/*" also
 * covers everything below it.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.directory.SynchronisableDirectoryProperties;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.google.common.collect.Lists;
import com.kantegasso.servlet.http.CookieFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;
import com.kantegasso.servlet.http.HttpSessionFacade;

import io.vavr.control.Try;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RemembermeUtils;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.userlookup.UserNameLookup;
import org.obredor.atlaskerb.resourceserver.config.ResourceServerConfManager;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the HostApp methods whose behaviour is shared by every product and leaves the
 * product-specific ones abstract. The services are handed over by the constructor, while the
 * resource-server and identity-provider managers arrive later through their setters and may still
 * be null when a request is served.
 */
public abstract class DefaultHostApp implements HostApp {

    private static final Logger log = LoggerFactory.getLogger(DefaultHostApp.class);

    /**
     * Context-relative path of the host's REST login endpoint, which
     * isDefaultRestEndpointForAuthentication compares against the dispatched internal path of a
     * request.
     */
    private static final String DEFAULT_REST_AUTHENTICATION_ENDPOINT = "/rest/auth/latest/session";

    protected final TransactionTemplate transactionTemplate;
    protected final ApplicationProperties applicationProperties;
    protected final AuthenticationListener authenticationListener;
    protected final EventPublisher eventPublisher;
    protected final AuthenticationController authenticationController;
    protected final PluginAccessor pluginAccessor;
    protected final CrowdDirectoryService crowdDirectoryService;
    protected final CrowdService crowdService;
    protected final SafeRedirect safeRedirect;
    protected final KerbConfManager kerbConfManager;
    protected final JsonWrapper jsonWrapper;
    /**
     * Volatile so that a manager registered through its setter after construction is visible to
     * the threads reading it later. Each reader copies the field into a local once, so its null
     * check and its use see the same value.
     */
    private volatile ResourceServerConfManager resourceServerConfManager;
    private volatile IdpConfManager idpConfManager;

    /** The session attribute an SSO-verified anonymous browsing session carries: the identity provider's id. */
    public static final String ANONYMOUS_BROWSING_SESSION_KEY = "ksso.anonymous.browsing.idp";
    /**
     * Remember-me cookie lifetime in seconds: 30 × 24 × 60 × 60 = 2,592,000, which is 30 days.
     */
    private static final int REMEMBER_ME_MAX_AGE = 30 * 24 * 60 * 60;
    /** Set by a subclass whose product has a REST API under /rest/. */
    protected boolean hasRestApi;

    /**
     * Only stores the services. hasRestApi stays false until a subclass sets it, and until then
     * isRestApi answers false for every path.
     */
    protected DefaultHostApp(TransactionTemplate transactionTemplate,
                             ApplicationProperties applicationProperties,
                             AuthenticationListener authenticationListener,
                             EventPublisher eventPublisher,
                             AuthenticationController authenticationController,
                             PluginAccessor pluginAccessor,
                             CrowdDirectoryService crowdDirectoryService,
                             CrowdService crowdService,
                             SafeRedirect safeRedirect,
                             KerbConfManager kerbConfManager,
                             JsonWrapper jsonWrapper) {
        this.transactionTemplate = transactionTemplate;
        this.applicationProperties = applicationProperties;
        this.authenticationListener = authenticationListener;
        this.eventPublisher = eventPublisher;
        this.authenticationController = authenticationController;
        this.pluginAccessor = pluginAccessor;
        this.crowdDirectoryService = crowdDirectoryService;
        this.crowdService = crowdService;
        this.safeRedirect = safeRedirect;
        this.kerbConfManager = kerbConfManager;
        this.jsonWrapper = jsonWrapper;
    }

    /** Require-login sends anonymous traffic on its paths to the host's login page. */
    public static boolean shouldDispatchToLoginPage(KerbConfManager kerbConfManager) {
        // Depends only on the require-login setting and not on any request. Which paths it applies
        // to is decided separately by isForceLoginRequestMapped.
        return kerbConfManager.isRequireLogin();
    }

    /** Whether the session holds the host's own login. */
    protected abstract boolean isAppLoggedIn(HttpSessionFacade session);

    @Override
    public boolean isLoggedIn(HttpServletRequestFacade req) {
        // getSession(false) means that checking for a login never creates a session for an
        // anonymous request. A request without a session counts as not logged in.
        HttpSession session = req.getSession(false);
        return session != null && isAppLoggedIn(new HttpSessionFacade(session));
    }

    @Override
    public boolean isForceLoginRequestMapped(HttpServletRequestFacade req) {
        // Mappings are tried in list order and the first match answers true; an empty list maps
        // nothing.
        String path = HttpUrlUtils.getDispatchedInternalPath(req);
        for (String mapping : getRequireLoginPathMappings()) {
            if (mapping.endsWith("/*") ? path.startsWith(StringUtils.removeEnd(mapping, "*"))
                                       : matchesForcedLoginUrl(req, mapping)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLogoutPage(HttpServletRequestFacade req) {
        // Exact string equality with the product's logout page, so a path that differs only by a
        // trailing slash is not treated as the logout page.
        return HttpUrlUtils.getDispatchedInternalPath(req).equals(getMainLogoutPage());
    }

    /** Compares the dispatched path alone; the query string plays no part. */
    public boolean matchesForcedLoginUrl(HttpServletRequestFacade req, String path) {
        return HttpUrlUtils.getDispatchedInternalPath(req).equals(path);
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        // A null request gives false. Otherwise a manual login is wanted only on the product's
        // main login page as the subclass defines it; the response plays no part here.
        return req != null && isMainLoginPage(req);
    }

    @Override
    public boolean shouldTryKerberosForRest(HttpServletRequestFacade req, String path) {
        // Anonymous REST calls, and their retry with a Kerberos ticket: a client that sends other
        // credentials is left alone.
        String authorization = req.getHeader("Authorization");
        // All three conditions must hold: Kerberos is enabled, the path is REST, and there is
        // either no Authorization header or one starting with "Negotiate " (case ignored, trailing
        // space required). For example, an anonymous call to "/rest/api/1.0/projects" qualifies,
        // while the same call with a "Basic" header does not.
        return kerbConfManager.isKerberosEnabled() && isRestApi(path)
                && (authorization == null || StringUtils.startsWithIgnoreCase(authorization, "Negotiate "));
    }

    public boolean isDefaultRestEndpointForAuthentication(HttpServletRequestFacade req) {
        return HttpUrlUtils.matchesEndpoint(DEFAULT_REST_AUTHENTICATION_ENDPOINT, HttpUrlUtils.getDispatchedInternalPath(req));
    }

    /** The request facade keeps the body, so it can still be read after this. */
    public String readRequestBody(HttpServletRequestFacade req) throws IOException {
        // Reads the whole stream as UTF-8, whatever charset the request declares.
        return IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
    }

    @Override
    public boolean isRestApi(String path) {
        // A null path gives false because StringUtils.startsWith is null-safe. The prefix check is
        // case-sensitive and needs the slash, so "/rest" alone and "/REST/x" are not REST paths.
        return hasRestApi && StringUtils.startsWith(path, "/rest/") && !isRestApiExcluded(path);
    }

    @Override
    public boolean isRestApiExcluded(String path) {
        // The base adapter excludes nothing; a subclass overrides this to take paths out of
        // isRestApi.
        return false;
    }

    @Override
    public void invalidateSession(HttpServletResponseFacade res, HttpServletRequestFacade req) {
        // Uses getSession(false) so that no session is created just to be destroyed. Without a
        // session there is nothing to do, and the response is not touched here.
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }

    /** Answers with a page that sends the browser on to url at once. */
    public void metaRefresh(HttpServletResponseFacade res, String url) throws IOException {
        // Escaping turns characters such as & and " into entities, so the URL stays inside the
        // content and href attribute values. A refresh delay of 0 sends the browser on at once,
        // and the link is there for a browser that ignores the refresh.
        String escaped = StringEscapeUtils.escapeHtml4(url);
        res.setContentType("text/html;charset=UTF-8");
        res.getWriter().print("<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + escaped
                + "\"></head><body><a href=\"" + escaped + "\">Continue</a></body></html>");
    }

    public void preventCaching(HttpServletResponseFacade res) {
        res.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
    }

    /** Null when the host has no such component. */
    public <T> T findComponent(Class<T> type) {
        // Try catches any exception the locator throws, and getOrNull turns that failure into
        // null.
        return Try.of(() -> ComponentLocator.getComponent(type)).getOrNull();
    }

    public List<Group> getAllGroups() {
        // ALL_RESULTS lifts the result limit, so every group of every directory is returned,
        // copied into a new mutable list.
        return Lists.newArrayList(crowdService.search(QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .returningAtMost(EntityQuery.ALL_RESULTS)));
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("displayName", applicationProperties.getDisplayName());
        json.put("version", applicationProperties.getVersion());
        json.put("hasRestApi", hasRestApi);
        // String.valueOf writes the text "null" when the home directory is unknown, so the key is
        // still present in the JSON.
        json.put("homeDirectory", String.valueOf(getHomeDirectory()));
        return json;
    }

    @Override
    public CrowdService getCrowdService() {
        return crowdService;
    }

    @Override
    public CrowdDirectoryService getCrowdDirectoryService() {
        return crowdDirectoryService;
    }

    @Override
    public DirectoryManager getDirectoryManager() {
        // Looked up from the host on every call rather than held in a field, so each helper below
        // that calls it per step does a fresh lookup.
        return ComponentLocator.getComponent(DirectoryManager.class);
    }

    @Override
    public boolean canLogin(Principal user, HttpServletRequestFacade req) {
        // The base rule is the licence check alone; the request is not consulted.
        return isLicensed(user);
    }

    @Override
    public RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory directory) {
        return directory.getAuthoritativeDirectory();
    }

    @Override
    public void addUser(Directory directory, String username, String displayName, String email, List<String> groups, boolean active)
            throws UserAlreadyExistsException {
        // The user is created first with display name, email and active flag, and is then added to
        // the groups one at a time in the given order.
        UserTemplate user = new UserTemplate(username, directory.getId());
        user.setDisplayName(displayName);
        user.setEmailAddress(email);
        user.setActive(active);
        try {
            // No password credential is given.
            getDirectoryManager().addUser(directory.getId(), user, null);
            for (String group : groups) {
                getDirectoryManager().addUserToGroup(directory.getId(), username, group);
            }
        } catch (UserAlreadyExistsException e) {
            throw e;
        } catch (CrowdException e) {
            throw new IllegalStateException("Could not add user " + username + " to directory " + directory.getName(), e);
        }
    }

    /** Usernames are kept in lower case, as the host compares them without case. */
    @Override
    public String normalizeUsername(String username) {
        // Locale.ROOT keeps the result independent of the server's default locale. "JDoe" becomes
        // "jdoe", and null stays null.
        return StringUtils.lowerCase(username, Locale.ROOT);
    }

    @Override
    public void addToGroupOnLogin(Principal user, String group) {
        // The user is looked up by name, and the membership is then added in the directory where
        // the user was found.
        User crowdUser = crowdService.getUser(user.getName());
        // Does nothing for an unknown user, a blank group (which setDefaultGroups can pass after
        // trimming) or an existing membership.
        if (crowdUser == null || StringUtils.isBlank(group) || crowdService.isUserMemberOfGroup(user.getName(), group)) {
            return;
        }
        try {
            getDirectoryManager().addUserToGroup(crowdUser.getDirectoryId(), crowdUser.getName(), group);
        } catch (MembershipAlreadyExistsException e) {
            // Added meanwhile.
        } catch (Exception e) {
            // Any other failure is only logged, so the login that triggered it goes on without the
            // group.
            log.warn("Could not add user {} to group {}: {}", user.getName(), group, e.toString());
        }
    }

    @Override
    public boolean createDelegatedUser(Directory directory, String username) {
        // The LDAP attribute that holds the username comes from the directory settings, falling
        // back to sAMAccountName when the setting is missing or blank.
        String usernameAttribute = StringUtils.defaultIfBlank(directory.getAttributes().get("ldap.user.username"), "sAMAccountName");
        String name = new UserNameLookup(directory.getAttributes(), this, kerbConfManager)
                .lookupUserNameFromAttribute(usernameAttribute, username);
        // A blank or null result means the LDAP lookup found no matching name, so nothing is
        // created.
        if (StringUtils.isBlank(name)) {
            return false;
        }
        try {
            // The user is created with the looked-up name only, with no display name, email or
            // password.
            getDirectoryManager().addUser(directory.getId(), new UserTemplate(name, directory.getId()), null);
            return true;
        } catch (Exception e) {
            // Any failure, including an already existing user, is logged and reported as false
            // rather than thrown.
            log.warn("Could not create user {} in directory {}: {}", name, directory.getName(), e.toString());
            return false;
        }
    }

    /** The groups are in the directory attribute autoAddGroups, separated by '|'. */
    @Override
    public void setDefaultGroups(Principal user, Directory directory) {
        // A missing attribute becomes "", which yields no groups. StringUtils.split skips empty
        // tokens, so "users|| devs " gives "users" and "devs" after trimming.
        for (String group : StringUtils.split(StringUtils.defaultString(directory.getAttributes().get("autoAddGroups")), '|')) {
            addToGroupOnLogin(user, group.trim());
        }
    }

    /**
     * A remote directory's users are refreshed by the host's own synchronisation; the product-neutral
     * adapter has no hook into it and only records whether the directory asks for one now.
     */
    @Override
    public void optionallyUpdateUserFromRemoteDirectory(String username, Directory directory, boolean newlyCreated) {
        // && binds tighter than ||, so the check is due either when the directory always
        // synchronises, or when the user is new and the directory synchronises on creation.
        boolean due = isAlwaysSyncGroups(directory) || newlyCreated && isSyncGroupsOnFirstCreated(directory);
        log.debug("Directory {} {} a group synchronisation for {}", directory.getName(), due ? "asks for" : "does not ask for", username);
    }

    @Override
    public void optionallyAddCrowdGroups(com.atlassian.crowd.model.user.User user) {
        log.debug("Groups of {} come from the remote Crowd server", user.getName());
    }

    @Override
    public void optionallyUpdateDelegatedUser(Directory directory, com.atlassian.crowd.model.user.User user) {
        log.debug("Details of {} in delegating directory {} are updated by the host at its own login", user.getName(), directory.getName());
    }

    /** Only Jira checks a role or licence before a login. */
    @Override
    public boolean shouldCheckUserAccess() {
        // The base adapter never asks for an extra access check.
        return false;
    }

    @Override
    public boolean isUserInGroup(String username, String group) {
        return crowdService.isUserMemberOfGroup(username, group);
    }

    @Override
    public boolean isAlwaysSyncGroups(Directory directory) {
        // Reads the directory's synchronisation setting and compares it with the enum constant;
        // any other setting gives false.
        return SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.forDirectory(directory)
                == SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.ALWAYS;
    }

    @Override
    public boolean isSyncGroupsOnFirstCreated(Directory directory) {
        return SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.forDirectory(directory)
                == SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.WHEN_CREATED;
    }

    @Override
    public void setResourceServerConfManager(ResourceServerConfManager resourceServerConfManager) {
        this.resourceServerConfManager = resourceServerConfManager;
    }

    @Override
    public ResourceServerConfManager getResourceServerConfManager() {
        return resourceServerConfManager;
    }

    @Override
    public boolean isAnyResourceServerEnabled() {
        // Before the manager registers, the answer is false.
        ResourceServerConfManager manager = resourceServerConfManager;
        return manager != null && manager.isAnyResourceServersEnabled();
    }

    @Override
    public void setIdpConfManager(IdpConfManager idpConfManager) {
        this.idpConfManager = idpConfManager;
    }

    @Override
    public boolean shouldUseLegacyLoginExperience() {
        // The base adapter uses the login experience that is the default on the running product
        // version.
        return isLegacyLoginPageDefaultOnCurrentApplicationVersion();
    }

    @Override
    public boolean isJsmLogoutPage(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public boolean isUpgradeWarningPage(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public boolean shouldTryApiTokenAuthentication(HttpServletRequestFacade req) {
        // Both are needed: API tokens must be enabled in the settings, and the request must carry
        // a Basic Authorization header.
        return kerbConfManager.isApiTokensEnabled() && HttpUrlUtils.requestHasBasicAuthHeader(req);
    }

    @Override
    public boolean shouldValidateJwtAsResourceServer(HttpServletRequestFacade req) {
        ResourceServerConfManager manager = resourceServerConfManager;
        return manager != null && manager.requestHasAuthorizationHeaderForResourceServer(req);
    }

    /** The one active identity provider, when SSO applies to the request and there is just one. */
    @Override
    public IdpConfiguration getInstantRedirectProvider(HttpServletRequestFacade req, HttpServletResponseFacade res,
                                                       SsoScriptLoginHookUrlReadingCondition condition) {
        IdpConfManager manager = idpConfManager;
        // Null is returned when no manager has registered, when the request asks for SSO to be
        // skipped, or when federated SSO does not apply to the request.
        if (manager == null || SsoScriptLoginHookUrlReadingCondition.shouldAbortSso(req) || !condition.shouldDoFederatedSSO(req)) {
            return null;
        }
        List<IdpConfiguration> active = manager.getIdentityProviders().stream()
                .filter(IdpConfiguration::isEnabled)
                .collect(Collectors.toList());
        // Only a single enabled provider gives an instant redirect; zero or several enabled
        // providers give null.
        return active.size() == 1 ? active.get(0) : null;
    }

    @Override
    public void setRememberMeCookie(HttpServletRequestFacade req, HttpServletResponseFacade res, String username) {
        // The cookie's value is the username, and CookieSecurity builds it from the application
        // properties.
        CookieFacade cookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, RemembermeUtils.REMEMBER_ME_COOKIE, username);
        // The path is scoped to the context: an empty or null context gives "/", and "/bitbucket"
        // gives "/bitbucket/".
        cookie.setPath(StringUtils.defaultString(req.getContextPath()) + "/");
        cookie.setMaxAge(REMEMBER_ME_MAX_AGE);
        res.addCookie(cookie);
    }

    @Override
    public void publishUserAuthenticatedEvent(Principal user, HttpServletRequestFacade req, HttpServletResponseFacade res) {
        // The event carries the username and the client's remote address; the response is not
        // used.
        eventPublisher.publish(new UserAuthenticatedEvent(user.getName(), req.getRemoteAddr()));
    }

    @Override
    public void addSsoProtectedAnonymousBrowsingSession(String username, IdpConfiguration idpConfiguration,
                                                        HttpServletRequestFacade req, HttpServletResponseFacade res,
                                                        String targetUrl) throws IOException {
        // The session is marked before the redirect, so the request that follows the redirect
        // already finds the mark. The stored value is the provider id; the username goes only to
        // the log.
        req.getSessionKsso().setAttribute(ANONYMOUS_BROWSING_SESSION_KEY, idpConfiguration.getId());
        log.info("Anonymous browsing verified by identity provider {} for {}", idpConfiguration.getId(), username);
        safeRedirect.sendRedirect(targetUrl, req, res, this);
    }

    /** What the host's listeners are told when the plug-in has logged a user in. */
    public static final class UserAuthenticatedEvent {
        private final String username;
        private final String remoteAddress;

        UserAuthenticatedEvent(String username, String remoteAddress) {
            this.username = username;
            this.remoteAddress = remoteAddress;
        }

        public String getUsername() {
            return username;
        }

        @Override
        public String toString() {
            return "UserAuthenticatedEvent{" + username + " from " + remoteAddress + "}";
        }
    }

    @Override
    public boolean isWritableDirectory(Directory directory) {
        // A null list of allowed operations gives false, and only the CREATE_USER operation makes
        // a directory count as writable.
        return directory.getAllowedOperations() != null && directory.getAllowedOperations().contains(OperationType.CREATE_USER);
    }
}
