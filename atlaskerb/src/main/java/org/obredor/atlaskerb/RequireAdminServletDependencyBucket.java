/*
 * Holds the services the plug-in's filter, request interceptor and pages share, so each of them
 * gets the same configuration through one constructor argument.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;

import javax.inject.Inject;

import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.springframework.stereotype.Component;

/**
 * Spring component; the container builds it and injects it by type, and RequireAdminServlet's
 * constructor takes its user manager, login URI provider, host app and both XSRF services from it.
 */
@Component
public class RequireAdminServletDependencyBucket {

    /**
     * Every field is final and set only in the constructor, so a bucket never changes which
     * services it hands out.
     */
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;
    private final UserLookupService userLookupService;
    private final ApiTokenService apiTokenService;
    private final TemplateRenderer templateRenderer;
    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final XsrfTokenAccessor xsrfTokenAccessor;
    private final XsrfTokenValidator xsrfTokenValidator;

    @Inject
    public RequireAdminServletDependencyBucket(KerbConfManager kerbConfManager,
                                               HostAppFactory hostAppFactory,
                                               IdpConfManager idpConfManager,
                                               UserLookupService userLookupService,
                                               ApiTokenService apiTokenService,
                                               @ComponentImport TemplateRenderer templateRenderer,
                                               @ComponentImport ApplicationProperties applicationProperties,
                                               @ComponentImport UserManager userManager,
                                               @ComponentImport LoginUriProvider loginUriProvider,
                                               @ComponentImport XsrfTokenAccessor xsrfTokenAccessor,
                                               @ComponentImport XsrfTokenValidator xsrfTokenValidator) {
        this.kerbConfManager = kerbConfManager;
        // The factory is asked once, here, so every call to getHostApp returns this same HostApp
        // instead of asking the factory again.
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
        this.userLookupService = userLookupService;
        this.apiTokenService = apiTokenService;
        this.templateRenderer = templateRenderer;
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.xsrfTokenAccessor = xsrfTokenAccessor;
        this.xsrfTokenValidator = xsrfTokenValidator;
    }

    /**
     * Returns the injected manager itself; that manager reads the plug-in settings afresh on each
     * getter call, so callers see saved changes without a new bucket.
     */
    public KerbConfManager getKerbConfManager() {
        return kerbConfManager;
    }

    public HostApp getHostApp() {
        return hostApp;
    }

    public IdpConfManager getIdpConfManager() {
        return idpConfManager;
    }

    public UserLookupService getUserLookupService() {
        return userLookupService;
    }

    public ApiTokenService getApiTokenService() {
        return apiTokenService;
    }

    public TemplateRenderer getTemplateRenderer() {
        return templateRenderer;
    }

    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    /**
     * RequireAdminServlet passes this to its superclass and also uses it to decide whether the
     * current user is a system administrator.
     */
    public UserManager getUserManager() {
        return userManager;
    }

    public LoginUriProvider getLoginUriProvider() {
        return loginUriProvider;
    }

    /**
     * The accessor creates the token that RequireAdminServlet.mayEnter stores on the request for
     * the page's model.
     */
    public XsrfTokenAccessor getXsrfTokenAccessor() {
        return xsrfTokenAccessor;
    }

    /**
     * The validator names the form parameter that carries the XSRF token and checks the token on
     * each post, so a post without it is refused before the page changes anything.
     */
    public XsrfTokenValidator getXsrfTokenValidator() {
        return xsrfTokenValidator;
    }
}
