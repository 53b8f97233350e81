/*
 * Stand-in for the host's plug-in framework: the <plugin-info> of a plug-in's descriptor; here
 * only its version.
 */
package com.atlassian.plugin;

public class PluginInformation {

    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    /** The version the descriptor declares, as written there (e.g. "1.0.0-SNAPSHOT"). */
    public String getVersion() {
        return version;
    }
}
