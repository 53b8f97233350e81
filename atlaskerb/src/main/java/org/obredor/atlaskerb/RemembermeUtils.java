/*
 * The remember-me cookie the plug-in sets at an SSO login when that setting is on: while a
 * browser carries it, the login page is not sent on to an identity provider at once.
 */
package org.obredor.atlaskerb;

import com.kantegasso.servlet.http.CookieFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

public final class RemembermeUtils {

    public static final String REMEMBER_ME_COOKIE = "atlaskerb.rememberme";

    private RemembermeUtils() {
    }

    public static boolean userHasRememberMeCookie(HttpServletRequestFacade req, KerbConfManager kerbConfManager) {
        CookieFacade[] cookies = req.getCookiesKsso();
        if (!kerbConfManager.isRemembermeCookieEnabled() || cookies == null) {
            return false;
        }
        for (CookieFacade cookie : cookies) {
            if (REMEMBER_ME_COOKIE.equals(cookie.getName()) && !cookie.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
