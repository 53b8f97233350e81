/*
 * Replacement for the maker's servlet facade library: a servlet filter whose subclasses work on
 * the plug-in's facades. init and doFilter wrap the container's objects and call the *Ksso hooks.
 */
package com.kantegasso.servlet;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class FilterFacade implements Filter {

    @Override
    public final void init(FilterConfig filterConfig) {
        initKssoFilter(new FilterConfigFacade(filterConfig));
    }

    @Override
    public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
        doFilterKsso(HttpServletRequestFacade.of((HttpServletRequest) request),
                HttpServletResponseFacade.of((HttpServletResponse) response), new FilterChainFacade(chain));
    }

    public abstract void initKssoFilter(FilterConfigFacade filterConfig);

    public abstract void doFilterKsso(HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain) throws IOException;

    @Override
    public void destroy() {
    }
}
