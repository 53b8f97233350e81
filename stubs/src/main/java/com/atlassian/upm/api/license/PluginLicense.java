/*
 * Stand-in for the host's plug-in manager (UPM): a plug-in's licence.
 */
package com.atlassian.upm.api.license;

public interface PluginLicense {

    boolean isValid();
}
