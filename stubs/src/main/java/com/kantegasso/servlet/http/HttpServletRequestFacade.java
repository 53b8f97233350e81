/*
 * Replacement for the maker's servlet facade library: a request that delegates every call to the
 * container's request it wraps, plus the plug-in's own helpers for sessions and cookies. Both
 * session getters reach the container's one session.
 */
package com.kantegasso.servlet.http;

import com.kantegasso.servlet.http.util.FacadeWrappingPolicy;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpServletRequestFacade extends HttpServletRequestWrapper {

    private byte[] body;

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

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // A form body is left to the container, which reads its parameters from it.
        if (String.valueOf(getContentType()).startsWith("application/x-www-form-urlencoded")) {
            return super.getInputStream();
        }
        if (body == null) {
            body = super.getInputStream().readAllBytes();
        }
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        Charset charset = getCharacterEncoding() == null ? StandardCharsets.ISO_8859_1 : Charset.forName(getCharacterEncoding());
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }
}
