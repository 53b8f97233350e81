/*
 * Stand-in for UPM's PluginLicenseManager, the licence server's answer: there is never a licence
 * for the plug-in.
 */
package standin;

import com.atlassian.upm.api.license.PluginLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Optional;

public class NoLicenseManager implements PluginLicenseManager {

    @Override
    public Optional<PluginLicense> getLicense() {
        return Optional.empty();
    }
}
