/*
 * Stand-in for the host's SAL API: gives the plug-in its settings store.
 */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

    /** The settings shared by the whole host. */
    PluginSettings createGlobalSettings();
}
