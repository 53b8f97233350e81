/*
 * Stand-in for the host's Crowd API: a group could not be made as given (checked).
 */
package com.atlassian.crowd.exception;

public class InvalidGroupException extends CrowdException {

    public InvalidGroupException(String message) {
        super(message);
    }
}
