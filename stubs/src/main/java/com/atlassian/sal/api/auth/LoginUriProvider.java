/*
 * Stand-in for the host's SAL API: where to send a user who must log in.
 */
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {

    /** The host's login page, which returns to returnUri after the login. */
    URI getLoginUri(URI returnUri);
}
