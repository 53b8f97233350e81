/*
 * Stand-in for the host's Crowd API: a directory operation failed (checked).
 */
package com.atlassian.crowd.exception;

public class OperationFailedException extends CrowdException {

    public OperationFailedException(String message) {
        super(message);
    }
}
