/*
 * Replacement for the maker's servlet facade library: the container's session, with the
 * attribute calls the plug-in makes.
 */
package com.kantegasso.servlet.http;

import javax.servlet.http.HttpSession;

public class HttpSessionFacade {

    private final HttpSession session;

    public HttpSessionFacade(HttpSession session) {
        this.session = session;
    }

    public Object getAttribute(String name) {
        return session.getAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        session.setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        session.removeAttribute(name);
    }
}
