/*
 * Stand-in for the host's Crowd API: the application may not be used by the user (checked).
 */
package com.atlassian.crowd.exception;

public class ApplicationAccessDeniedException extends CrowdException {

    public ApplicationAccessDeniedException(String message) {
        super(message);
    }
}
