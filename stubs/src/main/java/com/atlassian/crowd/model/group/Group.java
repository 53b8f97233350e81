/*
 * Stand-in for the host's Crowd API: a directory's group.
 */
package com.atlassian.crowd.model.group;

public interface Group extends com.atlassian.crowd.embedded.api.Group {

    long getDirectoryId();
}
