/*
 * Stand-in for the host's Crowd API: no user has the given name (checked).
 */
package com.atlassian.crowd.exception;

public class UserNotFoundException extends CrowdException {

    public UserNotFoundException(String message) {
        super(message);
    }
}
