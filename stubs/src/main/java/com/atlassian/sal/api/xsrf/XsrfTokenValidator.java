/*
 * Stand-in for the host's SAL API: checks the XSRF token a form posts.
 */
package com.atlassian.sal.api.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenValidator {

    String getXsrfParameterName();

    /** True when the request's token parameter matches the session's token. */
    boolean validateFormEncodedToken(HttpServletRequest request);
}
