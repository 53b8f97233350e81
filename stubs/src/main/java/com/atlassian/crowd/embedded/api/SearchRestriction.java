/*
 * Stand-in for the host's Crowd API: a condition a search puts on the entities it returns.
 */
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}
