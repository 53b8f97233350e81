/*
 * Stand-in for the host's SAL API: which base URL is asked for. ABSOLUTE follows the request,
 * CANONICAL is the configured base URL.
 */
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE,
    CANONICAL
}
