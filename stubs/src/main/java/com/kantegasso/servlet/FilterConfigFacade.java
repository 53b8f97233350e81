/*
 * Replacement for the maker's servlet facade library: the container's filter configuration.
 */
package com.kantegasso.servlet;

import javax.servlet.FilterConfig;

public class FilterConfigFacade {

    private final FilterConfig config;

    public FilterConfigFacade(FilterConfig config) {
        this.config = config;
    }

    public String getInitParameter(String name) {
        return config.getInitParameter(name);
    }
}
