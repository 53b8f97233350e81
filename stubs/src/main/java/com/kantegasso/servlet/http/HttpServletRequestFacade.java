/*
 * Replacement for the maker's servlet facade library: a request that delegates every call to the
 * container's request it wraps, plus the plug-in's own helpers for sessions and cookies. Both
 * session getters reach the container's one session.
 */
package com.kantegasso.servlet.http;

import com.kantegasso.servlet.http.util.FacadeWrappingPolicy;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpServletRequestFacade extends HttpServletRequestWrapper {

    public HttpServletRequestFacade(HttpServletRequest request, FacadeWrappingPolicy policy) {
        super(request);
    }

    public HttpServletRequestFacade(HttpServletRequestFacade request) {
        super(request.getHttpServletRequest());
    }

    /** Null gives null; a facade is returned as it is. */
    public static HttpServletRequestFacade of(HttpServletRequest request) {
        if (request == null || request instanceof HttpServletRequestFacade) {
            return (HttpServletRequestFacade) request;
        }
        return new HttpServletRequestFacade(request, FacadeWrappingPolicy.KEEP_WRAPPED);
    }

    public HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) getRequest();
    }

    /** The session, created when there is none yet. */
    public HttpSessionFacade getSessionKsso() {
        return new HttpSessionFacade(getSession(true));
    }

    /** Null when the request carries no cookies. */
    public CookieFacade[] getCookiesKsso() {
        Cookie[] cookies = getCookies();
        if (cookies == null) {
            return null;
        }
        CookieFacade[] facades = new CookieFacade[cookies.length];
        for (int i = 0; i < cookies.length; i++) {
            facades[i] = new CookieFacade(cookies[i]);
        }
        return facades;
    }
}
