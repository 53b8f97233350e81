/*
 * Decides whether SSO login scripts are added to a page the host application renders. Only
 * login-form or logout pages qualify, and only when federated SSO can be used for the current
 * request. init reads an optional comma-separated "products" parameter into a set that limits
 * which host products the condition applies to. shouldDisplayInternal takes the current request
 * from HttpContext and runs these checks. Static query-string helpers let other code detect the
 * "nosaml", "nosso" and "noredirect" opt-outs.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.wrapper.web.ConditionWrapper;
import org.springframework.stereotype.Component;

@Component
public class SSOScriptLoginHookCondition extends ConditionWrapper {
    private final HttpContext httpContext;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;
    /**
     * Null when no "products" parameter was given, so every product matches; only init sets it.
     */
    private Set<String> products;


    @Inject
    public SSOScriptLoginHookCondition(@ComponentImport HttpContext httpContext, HostAppFactory hostAppFactory, IdpConfManager idpConfManager) {
        this.httpContext = httpContext;
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
    }


    /**
     * Splits on commas, trims each part and drops empty ones, so "jira, ,confluence" gives {jira,
     * confluence}. A value that is present but blank gives an empty set, which then matches no
     * product.
     */
    public void init(Map<String, String> params) throws PluginParseException {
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
    public boolean shouldDisplayInternal(Map<String, Object> parameters) {
        HttpServletRequestFacade request = HttpServletRequestFacade.of(httpContext.getRequest());

        return shouldAddLoginScripts(request);
    }

    public boolean shouldDoFederatedSSO(HttpServletRequestFacade request) {
        // The request checks run first, and the IdP configuration is consulted only if they pass.
        // All the checks must hold, including at least one active provider.
        return !queryStringHasNoSso(request)
                && !querystringHasNosaml(request)
                && !hostApp.isRestApi(HttpUrlUtils.getDispatchedInternalPath(request))
                && isProductMatch()
                && idpConfManager.isFederatedSsoEnabled()
                && idpConfManager.isLicenseValid()
                && idpConfManager.countActiveProviders() > 0;

    }

    private boolean querystringHasNosaml(HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosaml");
    }


    /**
     * A null request, meaning there is no current HTTP request, returns false instead of failing.
     */
    public boolean shouldAddLoginScripts(HttpServletRequestFacade request) {
    if (request == null) {
        return false;
    }

    HttpUrlUtils.getInternalPath(request);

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
        // Any one of the three markers aborts SSO. Each is a plain substring test on the raw query
        // string, so a null query string gives false and a marker inside a parameter value also
        // counts.
        return querystringHasNoSaml(req) || queryStringHasNoSso(req) || querystringHasNoredirect(req);
    }

    public static boolean querystringHasNoredirect(HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "noredirect");
    }

    /**
     * One configured product that matches the host is enough.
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
