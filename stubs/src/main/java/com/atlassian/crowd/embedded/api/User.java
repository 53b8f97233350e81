/*
 * Stand-in for the host's Crowd API: a user as the application sees it, in one directory.
 */
package com.atlassian.crowd.embedded.api;

public interface User {

    String getName();

    boolean isActive();

    long getDirectoryId();

    String getDisplayName();

    String getEmailAddress();
}
