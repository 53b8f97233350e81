/*
 * Resuming a single sign-on login that the product refused: when a user the IdP vouched for may
 * not use the product yet (for example while a licence or group change is still being applied),
 * the login is started once more from the SP's login address, keeping the target. A second
 * refusal in the same session stands. The servlet that resumes OpenID Connect logins is not part
 * of this class yet; this is the call the SAML login makes.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpSession;

import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

public class ResumeOidcLoginServlet {

    /** Session attribute naming the user whose login was already resumed once. */
    static final String RESUMED_FOR = "ksso.login.resumed.for";

    /** True when it sent the browser round once more; false when that was done already, or the user is not active. */
    public static boolean tryDoubleRedirect(String target, IdpConfiguration idp, HttpServletRequestFacade req, HttpServletResponseFacade res,
                                            PrincipalEntry principalEntry, Principal principal, HostApp hostApp,
                                            IdpConfManager idpConfManager, SafeRedirect safeRedirect) throws IOException {
        HttpSession session = req.getSession(true);
        if (principalEntry.getUserState() != PrincipalEntry.UserState.FOUND || principal.getName().equals(session.getAttribute(RESUMED_FOR))) {
            session.removeAttribute(RESUMED_FOR);
            return false;
        }
        session.setAttribute(RESUMED_FOR, principal.getName());
        safeRedirect.sendRedirect(idpConfManager.getServiceProviderLoginUrl(req, idp.getId()) + "?target=" + HttpUrlUtils.urlEncode(target),
                req, res, hostApp);
        return true;
    }
}
