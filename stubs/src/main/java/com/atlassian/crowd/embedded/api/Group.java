/*
 * Stand-in for the host's Crowd API: a group as the application sees it.
 */
package com.atlassian.crowd.embedded.api;

public interface Group {

    String getName();
}
