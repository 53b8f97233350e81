/*
 * Stand-in for the host's Crowd API: the directory does not allow the operation (checked).
 */
package com.atlassian.crowd.exception;

public class OperationNotPermittedException extends CrowdException {

    public OperationNotPermittedException(String message) {
        super(message);
    }
}
