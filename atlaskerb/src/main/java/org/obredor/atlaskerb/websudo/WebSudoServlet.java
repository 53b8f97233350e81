/*
 * Admin re-authentication (websudo) by single sign-on: while the session holds ForceAuthInitiated,
 * the next SAML login asks the IdP to authenticate the user afresh (ForceAuthn); once that login
 * is done, the session records which IdP re-authenticated it and when. The servlet that starts
 * such a login is not part of this class yet; these are the calls the SAML login makes.
 */
package org.obredor.atlaskerb.websudo;

import com.kantegasso.servlet.http.HttpServletRequestFacade;

import javax.servlet.http.HttpSession;

public class WebSudoServlet {

    public static final String FORCE_AUTH_INITIATED = "ForceAuthInitiated";
    public static final String FORCED_AUTH_IDP = "ksso.websudo.idp";
    public static final String FORCED_AUTH_TIME = "ksso.websudo.time";

    public static boolean isForceAuthInitiated(HttpServletRequestFacade req) {
        HttpSession session = req.getSession(false);
        return session != null && session.getAttribute(FORCE_AUTH_INITIATED) != null;
    }

    /** After a forced login: the flag is cleared and the IdP and time recorded. Otherwise nothing changes. */
    public static void setForcedAuthSessionId(HttpServletRequestFacade req, String idpId, boolean forceAuthInitiated) {
        if (forceAuthInitiated) {
            HttpSession session = req.getSession(true);
            session.removeAttribute(FORCE_AUTH_INITIATED);
            session.setAttribute(FORCED_AUTH_IDP, idpId);
            session.setAttribute(FORCED_AUTH_TIME, System.currentTimeMillis());
        }
    }
}
