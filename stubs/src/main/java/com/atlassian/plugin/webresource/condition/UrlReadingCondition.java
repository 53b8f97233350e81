/*
 * Stand-in for the host's web-resource API: a web-resource condition that writes what it needs
 * into the resource URL (addToUrl, when the page is drawn) and decides from those parameters alone
 * (shouldDisplay, when the resource is served).
 */
package com.atlassian.plugin.webresource.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

public interface UrlReadingCondition {

    void init(Map<String, String> params) throws PluginParseException;

    void addToUrl(UrlBuilder urlBuilder);

    boolean shouldDisplay(QueryParams params);
}
