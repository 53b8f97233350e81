/*
 * Stand-in for the host's Crowd API: the user is not in the group (checked).
 */
package com.atlassian.crowd.exception;

public class MembershipNotFoundException extends CrowdException {

    public MembershipNotFoundException(String message) {
        super(message);
    }
}
