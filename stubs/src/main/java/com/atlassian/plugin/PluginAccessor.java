/*
 * Stand-in for the host's plug-in framework: access to the installed plug-ins. The plug-in only
 * holds it.
 */
package com.atlassian.plugin;

public interface PluginAccessor {
}
