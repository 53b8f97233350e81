/*
 * Remembers in a cookie which IdP, and which username, the browser last logged in with, so the
 * login page can offer them again. The value is Base64url of "idpId#username" (username may be
 * empty); it lasts a year.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.kantegasso.servlet.http.CookieFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.security.CookieSecurity;

public final class CookieUtil {

    public static final String PREVIOUS_LOGIN_COOKIE = "ksso.previous.login";
    private static final int ONE_YEAR_SECONDS = 365 * 24 * 3600;

    private CookieUtil() {
    }

    public static void setPreviouslyUsedIdpAndUsernameCookie(String idpId, String username, HttpServletRequestFacade req,
                                                            HttpServletResponseFacade res) {
        String value = Base64.getUrlEncoder().withoutPadding()
                .encodeToString((idpId + "#" + StringUtils.defaultString(username)).getBytes(StandardCharsets.UTF_8));
        CookieFacade cookie = CookieSecurity.cookieWithDynamicSecurity(ComponentLocator.getComponent(ApplicationProperties.class),
                PREVIOUS_LOGIN_COOKIE, value);
        cookie.setPath(req.getContextPath() + "/");
        cookie.setMaxAge(ONE_YEAR_SECONDS);
        res.addCookie(cookie);
    }
}
