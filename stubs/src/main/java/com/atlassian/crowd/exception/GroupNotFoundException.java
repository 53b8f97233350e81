/*
 * Stand-in for the host's Crowd API: no group has the given name (checked).
 */
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends CrowdException {

    public GroupNotFoundException(String message) {
        super(message);
    }
}
