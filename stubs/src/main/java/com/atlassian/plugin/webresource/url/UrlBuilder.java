/*
 * Stand-in for the host's web-resource API: collects the query parameters a URL-reading condition
 * adds to a resource URL.
 */
package com.atlassian.plugin.webresource.url;

public interface UrlBuilder {

    void addToQueryString(String key, String value);
}
