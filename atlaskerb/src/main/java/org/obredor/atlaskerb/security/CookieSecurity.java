/*
 * Makes the plug-in's cookies: always HttpOnly, and Secure when the host's base URL is https. The
 * caller sets the path and the max age.
 */
package org.obredor.atlaskerb.security;

import com.atlassian.sal.api.ApplicationProperties;
import com.kantegasso.servlet.http.CookieFacade;

import javax.servlet.http.Cookie;

import org.obredor.atlaskerb.utils.HttpUrlUtils;

public final class CookieSecurity {

    private CookieSecurity() {
    }

    public static CookieFacade cookieWithDynamicSecurity(ApplicationProperties applicationProperties, String name, String value) {
        Cookie cookie = new Cookie(name, value);
        cookie.setHttpOnly(true);
        cookie.setSecure(HttpUrlUtils.applicationUsesHttps(applicationProperties));
        return new CookieFacade(cookie);
    }
}
