/*
 * Stand-in for the host's Crowd API: the credentials were refused (checked).
 */
package com.atlassian.crowd.exception;

public class InvalidAuthenticationException extends CrowdException {

    public InvalidAuthenticationException(String message) {
        super(message);
    }
}
