/*
 * Puts the request's context path in front of a context-relative path, so "/rest/" becomes
 * "/jira/rest/" under the context "/jira" and stays "/rest/" under the root context.
 */
package org.obredor.atlaskerb.utils;

import com.kantegasso.servlet.http.HttpServletRequestFacade;

import org.apache.commons.lang3.StringUtils;

public class ContextAware {

    private final String contextPath;

    private ContextAware(String contextPath) {
        this.contextPath = contextPath;
    }

    public static ContextAware of(HttpServletRequestFacade req) {
        return new ContextAware(StringUtils.defaultString(req.getContextPath()));
    }

    public String path(String path) {
        return contextPath + path;
    }
}
