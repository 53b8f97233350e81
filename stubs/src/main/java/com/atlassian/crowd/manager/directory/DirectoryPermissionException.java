/*
 * Stand-in for the host's Crowd API: the directory's permissions forbid the change (checked).
 */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.exception.CrowdException;

public class DirectoryPermissionException extends CrowdException {

    public DirectoryPermissionException(String message) {
        super(message);
    }
}
