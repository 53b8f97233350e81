/*
 * Replacement for the maker's servlet facade library: a servlet cookie, with the calls the plug-in
 * makes.
 */
package com.kantegasso.servlet.http;

import javax.servlet.http.Cookie;

public class CookieFacade {

    private final Cookie cookie;

    public CookieFacade(Cookie cookie) {
        this.cookie = cookie;
    }

    public Cookie getCookie() {
        return cookie;
    }

    public String getName() {
        return cookie.getName();
    }

    public String getValue() {
        return cookie.getValue();
    }

    public void setPath(String path) {
        cookie.setPath(path);
    }

    public void setMaxAge(int maxAge) {
        cookie.setMaxAge(maxAge);
    }
}
