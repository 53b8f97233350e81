/*
 * Replacement for the maker's servlet facade library: the container's filter chain, taking the
 * plug-in's facades and turning a ServletException into an IOException.
 */
package com.kantegasso.servlet;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;

public class FilterChainFacade {

    private final FilterChain chain;

    public FilterChainFacade(FilterChain chain) {
        this.chain = chain;
    }

    public void doFilterKsso(HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException {
        try {
            chain.doFilter(req, res);
        } catch (ServletException e) {
            throw new IOException(e);
        }
    }
}
