/*
 * Stand-in for the host's web-resource manager: a web resource a plug-in requires is added to
 * the page the current request draws.
 */
package com.atlassian.plugin.webresource;

public interface WebResourceManager {

    /** The complete key is the plug-in key and the web resource's key: "plugin.key:resource-key". */
    void requireResource(String moduleCompleteKey);
}
