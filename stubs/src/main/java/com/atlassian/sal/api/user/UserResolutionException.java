/*
 * Stand-in for the host's SAL API: a username could not be resolved to one user.
 */
package com.atlassian.sal.api.user;

public class UserResolutionException extends RuntimeException {

    public UserResolutionException(String message) {
        super(message);
    }
}
