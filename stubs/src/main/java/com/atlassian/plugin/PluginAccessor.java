/*
 * Stand-in for the host's plug-in framework: access to the installed plug-ins. The stand-in host
 * knows only the plug-in it loads (see standin.HeldServices).
 */
package com.atlassian.plugin;

public interface PluginAccessor {

    /** The installed plug-in with that key, or null when there is none. */
    Plugin getPlugin(String key);
}
