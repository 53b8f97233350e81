/*
 * Stand-in for the host's SAL API: the request the current thread serves.
 */
package com.atlassian.sal.api.web.context;

import javax.servlet.http.HttpServletRequest;

public interface HttpContext {

    /** Null outside a request. */
    HttpServletRequest getRequest();
}
