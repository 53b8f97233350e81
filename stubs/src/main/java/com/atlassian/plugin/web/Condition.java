/*
 * Stand-in for the host's plug-in framework: a web-fragment condition. The host calls init once
 * with the descriptor's params, then shouldDisplay each time it draws the fragment.
 */
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface Condition {

    void init(Map<String, String> params) throws PluginParseException;

    boolean shouldDisplay(Map<String, Object> context);
}
