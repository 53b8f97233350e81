/*
 * Stand-in for the host's SAL API: the XSRF token of the user's session.
 */
package com.atlassian.sal.api.xsrf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface XsrfTokenAccessor {

    /** Null when there is none and create is false. */
    String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create);
}
