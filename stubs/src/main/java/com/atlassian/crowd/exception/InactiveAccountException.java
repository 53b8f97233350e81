/*
 * Stand-in for the host's Crowd API: the account is deactivated (checked).
 */
package com.atlassian.crowd.exception;

public class InactiveAccountException extends CrowdException {

    public InactiveAccountException(String message) {
        super(message);
    }
}
