/*
 * Stand-in for the host's SAL API: told by a plug-in that it authenticated a request.
 */
package com.atlassian.sal.api.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AuthenticationListener {

    void authenticationSuccess(Authenticator.Result result, HttpServletRequest request, HttpServletResponse response);
}
