/*
 * Stand-in for the host's Crowd API: the checked base of the Crowd exceptions (checked).
 */
package com.atlassian.crowd.exception;

public class CrowdException extends Exception {

    public CrowdException(String message) {
        super(message);
    }
}
