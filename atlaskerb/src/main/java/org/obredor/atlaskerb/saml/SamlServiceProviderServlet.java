/*
 * The SAML service provider's endpoints, /plugins/servlet/no.obredor.saml/sp/<idp id>/login and
 * /logout. It finds the SAML identity provider the path names (an unknown one gets the not-found
 * page, as does a login started with a disabled one unless it is a test) and hands the request to
 * the SAML library with the callbacks ServiceProviderFactory makes for that provider. A logout
 * started from this side (action=init) must first pass the product's XSRF check.
 */
package org.obredor.atlaskerb.saml;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelper;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelperFactory;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.samllib.ServiceProvider;

public class SamlServiceProviderServlet extends HttpServlet {

    private final ServiceProviderFactory serviceProviderFactory;
    private final IdpConfManager idpConfManager;
    private final SingleLogoutAppHelper logoutAppHelper;

    @Inject
    public SamlServiceProviderServlet(ServiceProviderFactory serviceProviderFactory, IdpConfManager idpConfManager,
                                      SingleLogoutAppHelperFactory singleLogoutAppHelperFactory) {
        this.serviceProviderFactory = serviceProviderFactory;
        this.idpConfManager = idpConfManager;
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        HttpServletResponseFacade res = HttpServletResponseFacade.of(response);
        // The path info is "/<idp id>/login" or "/<idp id>/logout".
        String[] parts = StringUtils.split(StringUtils.defaultString(req.getPathInfo()), '/');
        SamlIdpConfiguration idp = parts.length == 2 ? idpConfManager.getSamlIdpById(parts[0]) : null;
        boolean loginStart = parts.length == 2 && "login".equals(parts[1]) && req.getParameter("SAMLResponse") == null;
        if (idp == null || loginStart && !idp.isEnabled() && !TestUtils.isTest(req)) {
            serviceProviderFactory.getInstance(idp == null ? new SamlIdpConfiguration() : idp).renderNotFound(req, res);
            return;
        }
        if ("logout".equals(parts[1]) && "init".equals(req.getParameter("action")) && !logoutAppHelper.optionallyValidateXsrfToken(req, res)) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "The logout request has no valid XSRF token");
            return;
        }
        ServiceProvider.service(serviceProviderFactory.getInstance(idp), idp.isUsePostBinding(), req, res);
    }
}
