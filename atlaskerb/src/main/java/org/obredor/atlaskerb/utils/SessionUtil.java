/*
 * The username a user typed on the login page before being sent to single sign-on, kept in the
 * session until the login finishes.
 */
package org.obredor.atlaskerb.utils;

import com.kantegasso.servlet.http.HttpServletRequestFacade;

import javax.servlet.http.HttpSession;

public final class SessionUtil {

    /** Session attribute holding the username typed on the login page. */
    public static final String LOGIN_USERNAME = "ksso.login.username";

    private SessionUtil() {
    }

    /** The username, now gone from the session; null when there is none. */
    public static String getAndRemoveUsernameFromSession(HttpServletRequestFacade req) {
        HttpSession session = req.getSession(false);
        if (session == null) {
            return null;
        }
        Object username = session.getAttribute(LOGIN_USERNAME);
        session.removeAttribute(LOGIN_USERNAME);
        return username == null ? null : username.toString();
    }
}
