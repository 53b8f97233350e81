/*
 * Stand-in for the host's Crowd API: the application may not do what it asked (checked).
 */
package com.atlassian.crowd.exception;

public class ApplicationPermissionException extends CrowdException {

    public ApplicationPermissionException(String message) {
        super(message);
    }
}
