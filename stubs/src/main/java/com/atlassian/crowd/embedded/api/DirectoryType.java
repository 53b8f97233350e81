/*
 * Stand-in for the host's Crowd API: the kinds of user directory.
 */
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    INTERNAL,
    CONNECTOR,
    DELEGATING,
    CROWD,
    CUSTOM
}
