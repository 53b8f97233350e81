/*
 * SAML test logins: an administrator starts one with "test" in the query of the SP's login
 * address; its outcome is recorded under its AuthnRequest ID and shown on its result page.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.user.UserManager;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

public final class TestUtils {

    private TestUtils() {
    }

    public static boolean isTest(HttpServletRequestFacade req) {
        return req.getParameter("test") != null;
    }

    /**
     * The result page of the test with this AuthnRequest ID, from the context path; that page
     * decides who may see it, so userManager is not consulted here.
     */
    public static String testResultURL(HttpServletRequestFacade req, IdpConfiguration idp, IdpConfManager idpConfManager,
                                       UserManager userManager, String authnRequestId) {
        return idpConfManager.getServiceProviderEvaluateTestUrl(req, idp.getId()) + "/" + authnRequestId + "/result";
    }
}
