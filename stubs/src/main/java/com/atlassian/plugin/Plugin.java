/*
 * Stand-in for the host's plug-in framework: one installed plug-in, as PluginAccessor gives it.
 */
package com.atlassian.plugin;

public interface Plugin {

    /** What the plug-in's descriptor says about it (its <plugin-info>). */
    PluginInformation getPluginInformation();
}
