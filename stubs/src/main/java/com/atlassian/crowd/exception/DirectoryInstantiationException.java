/*
 * Stand-in for the host's Crowd API: a directory could not be made ready (checked).
 */
package com.atlassian.crowd.exception;

public class DirectoryInstantiationException extends OperationFailedException {

    public DirectoryInstantiationException(String message) {
        super(message);
    }
}
