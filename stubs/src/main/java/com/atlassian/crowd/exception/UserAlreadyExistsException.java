/*
 * Stand-in for the host's Crowd API: a user of that name is already there (checked).
 */
package com.atlassian.crowd.exception;

public class UserAlreadyExistsException extends CrowdException {

    public UserAlreadyExistsException(String message) {
        super(message);
    }
}
