/*
 * Collects the parts of the plug-in that contribute to the diagnostic dump. The user lookup
 * registers itself through a setter rather than being injected, which would make a cycle.
 */
package org.obredor.atlaskerb.debuginfo;

import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.springframework.stereotype.Component;

@Component
public class DebugInfoWriter {

    private volatile DebugInfo userLookupService;

    public void setUserLookupService(UserLookupService userLookupService) {
        this.userLookupService = userLookupService;
    }
}
