/*
 * Replacement for the maker's servlet facade library: a response that delegates every call to the
 * container's response it wraps, and takes the plug-in's cookie facades.
 */
package com.kantegasso.servlet.http;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HttpServletResponseFacade extends HttpServletResponseWrapper {

    public HttpServletResponseFacade(HttpServletResponse response) {
        super(response);
    }

    /** A facade is returned as it is. */
    public static HttpServletResponseFacade of(HttpServletResponse response) {
        if (response == null || response instanceof HttpServletResponseFacade) {
            return (HttpServletResponseFacade) response;
        }
        return new HttpServletResponseFacade(response);
    }

    public HttpServletResponse getHttpServletResponse() {
        return (HttpServletResponse) getResponse();
    }

    public void addCookie(CookieFacade cookie) {
        addCookie(cookie.getCookie());
    }
}
