/*
 * Stand-in for the host's Crowd API: the implementation behind a directory configuration.
 */
package com.atlassian.crowd.directory;

public interface RemoteDirectory {

    long getDirectoryId();
}
