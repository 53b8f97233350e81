/*
 * Decides whether the federated SSO login scripts should be added to the current page, working as
 * a web-fragment condition. init reads an optional product filter. shouldDisplayInternal takes the
 * request from the HTTP context and asks shouldAddLoginScripts, which needs a login or logout page
 * and then every check in shouldDoFederatedSSO. The static query-string helpers can be called
 * without an instance.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
	 * Null means there is no filter, so every product matches. A set that ends up empty matches no
	 * product.
	 */
	private Set<String> products;

	@Inject
	public SSOScriptLoginHookCondition(	@ComponentImport HttpContext httpContext,
			HostAppFactory hostApp, IdpConfManager idpConfManager) {
		this.httpContext = httpContext;
        this.hostApp = hostApp.getInstance();
		this.idpConfManager = idpConfManager;
	}

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // Example: "jira, confluence,," gives {"jira", "confluence"}, because blank entries are
        // dropped. A missing parameter leaves products null.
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

    @Override
	public boolean shouldDisplayInternal(Map<String, Object> parameters) {
		HttpServletRequestFacade request = HttpServletRequestFacade.of(
				httpContext.getRequest());
		return shouldAddLoginScripts(request);
	}

    /**
     * The checks short-circuit in order, so the query string and path are tested before any IdP
     * configuration is read. A "nosso" anywhere in the query string turns SSO off for the request.
     */
    public boolean shouldDoFederatedSSO(HttpServletRequestFacade request) {
        return !queryStringHasNoSso(request) &&
                !hostApp.isRestApi(HttpUrlUtils.getDispatchedInternalPath(request)) &&
                isProductMatch() &&
                idpConfManager.isFederatedSsoEnabled() &&
                idpConfManager.isLicenseValid() &&
                idpConfManager.countActiveProviders() > 0;
    }

    private boolean querystringHasNosaml(HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosaml");
    }

    /**
     * Returns false for a null request instead of failing. The page-type test runs before the
     * costlier SSO checks.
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

    /**
     * Each test is a plain substring match on the whole query string, so "nosaml", "nosso" or
     * "noredirect" inside any parameter name or value aborts. StringUtils.contains gives false
     * when the request has no query string.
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
