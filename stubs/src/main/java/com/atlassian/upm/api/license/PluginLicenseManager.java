/*
 * Stand-in for the host's plug-in manager (UPM): the plug-in's licence as the licence server
 * knows it.
 */
package com.atlassian.upm.api.license;

import java.util.Optional;

public interface PluginLicenseManager {

    /** Empty when the plug-in has no licence. */
    Optional<PluginLicense> getLicense();
}
