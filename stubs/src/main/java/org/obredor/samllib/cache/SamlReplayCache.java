/*
 * Replacement for the maker's SAML service-provider library: OpenSAML's replay cache, built over a
 * given storage service. It remembers the IDs of the responses and assertions already accepted;
 * in strict mode a storage failure counts as a replay.
 */
package org.obredor.samllib.cache;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import obredor.shaded.org.opensaml.storage.ReplayCache;
import obredor.shaded.org.opensaml.storage.StorageService;

import org.obredor.samllib.SamlInit;

public class SamlReplayCache extends ReplayCache {

    public static class Builder {
        private boolean strict;
        private StorageService storageService;

        public Builder setStrict(boolean strict) {
            this.strict = strict;
            return this;
        }

        public Builder setStorageService(StorageService storageService) {
            this.storageService = storageService;
            return this;
        }

        /** A cache ready for use; an IllegalStateException when the storage is missing or not server-side. */
        public SamlReplayCache build() {
            SamlInit.ensureInitialized();
            SamlReplayCache cache = new SamlReplayCache();
            cache.setId("samllib-replay-cache");
            cache.setStorage(storageService);
            cache.setStrict(strict);
            try {
                cache.initialize();
            } catch (ComponentInitializationException e) {
                throw new IllegalStateException("Could not initialise the SAML replay cache", e);
            }
            return cache;
        }
    }
}
