/*
 * Stand-in for the host's web-resource API: the query parameters a URL-reading condition added to
 * a resource URL, as read back when the resource is served.
 */
package com.atlassian.plugin.webresource;

public interface QueryParams {

    /** Null when absent. */
    String get(String key);
}
