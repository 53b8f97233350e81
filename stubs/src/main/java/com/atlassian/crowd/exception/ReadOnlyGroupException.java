/*
 * Stand-in for the host's Crowd API: the group can not be changed (checked).
 */
package com.atlassian.crowd.exception;

public class ReadOnlyGroupException extends CrowdException {

    public ReadOnlyGroupException(String message) {
        super(message);
    }
}
