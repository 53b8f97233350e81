/*
 * Stand-in for the host's Crowd API: no directory has the given id (checked).
 */
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends CrowdException {

    public DirectoryNotFoundException(String message) {
        super(message);
    }
}
