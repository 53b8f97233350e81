/*
 * The product-neutral part of every host adapter: it holds the host's SAL and Crowd services and
 * the plug-in's settings, and has the path, REST, session and response helpers that each product
 * subclass tunes. Require-login mappings are context-relative paths; one ending in "/*" also
 * covers everything below it.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.manager.directory.DirectoryManager;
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
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;
import com.kantegasso.servlet.http.HttpSessionFacade;

import io.vavr.control.Try;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;

public abstract class DefaultHostApp implements HostApp {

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
    /** Set by a subclass whose product has a REST API under /rest/. */
    protected boolean hasRestApi;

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
        return kerbConfManager.isRequireLogin();
    }

    /** Whether the session holds the host's own login. */
    protected abstract boolean isAppLoggedIn(HttpSessionFacade session);

    @Override
    public boolean isLoggedIn(HttpServletRequestFacade req) {
        HttpSession session = req.getSession(false);
        return session != null && isAppLoggedIn(new HttpSessionFacade(session));
    }

    @Override
    public boolean isForceLoginRequestMapped(HttpServletRequestFacade req) {
        String path = HttpUrlUtils.getDispatchedInternalPath(req);
        for (String mapping : getRequireLoginPathMappings()) {
            if (mapping.endsWith("/*") ? path.startsWith(StringUtils.removeEnd(mapping, "*"))
                                       : matchesForcedLoginUrl(req, mapping)) {
                return true;
            }
        }
        return false;
    }

    /** Compares the dispatched path alone; the query string plays no part. */
    public boolean matchesForcedLoginUrl(HttpServletRequestFacade req, String path) {
        return HttpUrlUtils.getDispatchedInternalPath(req).equals(path);
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        return req != null && isMainLoginPage(req);
    }

    @Override
    public boolean shouldTryKerberosForRest(HttpServletRequestFacade req, String path) {
        // Only anonymous REST calls: a client that sends its own credentials is left alone.
        return kerbConfManager.isKerberosEnabled() && isRestApi(path) && req.getHeader("Authorization") == null;
    }

    public boolean isDefaultRestEndpointForAuthentication(HttpServletRequestFacade req) {
        return HttpUrlUtils.matchesEndpoint(DEFAULT_REST_AUTHENTICATION_ENDPOINT, HttpUrlUtils.getDispatchedInternalPath(req));
    }

    /** The request facade keeps the body, so it can still be read after this. */
    public String readRequestBody(HttpServletRequestFacade req) throws IOException {
        return IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
    }

    @Override
    public boolean isRestApi(String path) {
        return hasRestApi && StringUtils.startsWith(path, "/rest/") && !isRestApiExcluded(path);
    }

    @Override
    public boolean isRestApiExcluded(String path) {
        return false;
    }

    @Override
    public void invalidateSession(HttpServletResponseFacade res, HttpServletRequestFacade req) {
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }

    /** Answers with a page that sends the browser on to url at once. */
    public void metaRefresh(HttpServletResponseFacade res, String url) throws IOException {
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
        return Try.of(() -> ComponentLocator.getComponent(type)).getOrNull();
    }

    public List<Group> getAllGroups() {
        return Lists.newArrayList(crowdService.search(QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .returningAtMost(EntityQuery.ALL_RESULTS)));
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("displayName", applicationProperties.getDisplayName());
        json.put("version", applicationProperties.getVersion());
        json.put("hasRestApi", hasRestApi);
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
        return ComponentLocator.getComponent(DirectoryManager.class);
    }

    @Override
    public boolean isWritableDirectory(Directory directory) {
        return directory.getAllowedOperations() != null && directory.getAllowedOperations().contains(OperationType.CREATE_USER);
    }
}
