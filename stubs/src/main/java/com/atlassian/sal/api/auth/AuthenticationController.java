/*
 * Stand-in for the host's SAL API: the host's authentication controller. The plug-in only holds
 * it.
 */
package com.atlassian.sal.api.auth;

public interface AuthenticationController {
}
