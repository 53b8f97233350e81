/*
 * Stand-in for the host's Crowd API: the user is already in the group (checked).
 */
package com.atlassian.crowd.exception;

public class MembershipAlreadyExistsException extends CrowdException {

    public MembershipAlreadyExistsException(String message) {
        super(message);
    }
}
