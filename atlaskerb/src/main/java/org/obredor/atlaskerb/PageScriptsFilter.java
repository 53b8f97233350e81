/*
 * A servlet filter that, before passing each request down the chain, asks the web resource manager
 * to include the plugin's page-scripts entry point when the request targets a page known to show a
 * panel that uses it. A page qualifies if the host app reports a user or admin edit-account GET
 * request, or if the URI matches a fixed pattern.
 */
package org.obredor.atlaskerb;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.user.UserManager;
import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.FilterConfigFacade;
import com.kantegasso.servlet.FilterFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;

import javax.inject.Inject;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.wrapper.model.webresource.WebResourceManagerWrapperAPI;

/**
 * Requires the page scripts web resource on pages that show a web panel using it.
 */
@UnrestrictedAccess
@SuppressWarnings("squid:S1172")
public class PageScriptsFilter extends FilterFacade {

    private final HostApp hostApp;
    private final WebResourceManagerWrapperAPI webResourceManagerWrapper;
    private final UserManager userManager;

    @Inject
    public PageScriptsFilter(HostAppFactory hostAppFactory,
                             WebResourceManagerWrapperAPI webResourceManagerWrapper,
                             UserManager userManager
    ) {
        this.hostApp = hostAppFactory.getInstance();
        this.webResourceManagerWrapper = webResourceManagerWrapper;
        this.userManager = userManager;
    }

    @Override
    public void initKssoFilter(FilterConfigFacade filterConfig) {
        // nothing to initialize
    }

    @Override
    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain) throws IOException {
        // The resource is required before chain.doFilterKsso runs, so it is registered before the
        // rest of the chain produces the page.
        if (hasWebPanelWithPageScript(request)) {
            webResourceManagerWrapper.requireResource(PluginKey.getPluginKey() + ":entrypoint-page-scripts");
        }
        // Keeps the bind password an admin saves for an LDAP directory, for the plug-in's own LDAP lookups.
        if (hostApp.isLdapPasswordCaptureRequest(request) && HttpUrlUtils.isSystemAdmin(userManager, request)) {
            hostApp.storeLdapPassword(request);
        }
        chain.doFilterKsso(request, response);
    }

    private boolean hasWebPanelWithPageScript(HttpServletRequestFacade request) {
        String uri = request.getRequestURI();
        // A null URI counts as no match, and returning here keeps the endsWith and contains calls
        // below from throwing.
        if (uri == null) {
            return false;
        }
        // The repos test applies only on bitbucket. For example, "/projects/X/repos/y/browse"
        // matches there because it contains "/repos", while on other products only the
        // edit-account checks and a URI ending in "/directories/list" can match.
        return hostApp.isEditAccountGetRequest(request)
                 || hostApp.isAdminEditAccountGetRequest(request)
                 || uri.endsWith("/directories/list")
                 || (hostApp.isProductMatch("bitbucket") && uri.contains("/repos"));
    }

    @Override
    public void destroy() {
        // implemented from FilterFacade
    }
}
