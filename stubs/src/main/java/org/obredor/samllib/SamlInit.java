/*
 * Replacement for the maker's SAML service-provider library: starts OpenSAML (the relocated copy)
 * once, on first use, for every class of this library that builds, parses, signs or checks SAML.
 */
package org.obredor.samllib;

import obredor.shaded.org.opensaml.core.config.InitializationException;
import obredor.shaded.org.opensaml.core.config.InitializationService;

public final class SamlInit {

    private static volatile boolean initialized;

    private SamlInit() {
    }

    /** Runs InitializationService.initialize() the first time it is called; thread-safe. */
    public static void ensureInitialized() {
        if (initialized) {
            return;
        }
        synchronized (SamlInit.class) {
            if (!initialized) {
                try {
                    InitializationService.initialize();
                } catch (InitializationException e) {
                    throw new IllegalStateException("Could not initialise OpenSAML", e);
                }
                initialized = true;
            }
        }
    }
}
