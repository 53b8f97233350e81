/*
 * The SAML library's store of outstanding request IDs (AuthnRequests and LogoutRequests), in a
 * cache of the host's CacheManager so every node of a cluster knows them. An ID is good for 30
 * minutes and can be consumed once.
 */
package org.obredor.atlaskerb.saml.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.util.concurrent.TimeUnit;

import org.obredor.samllib.spi.AuthnStateCache;

public class AtlassianAuthnStateCache implements AuthnStateCache {

    static final String CACHE_NAME = "org.obredor.atlaskerb.saml.authnstate";
    static final long LIFETIME_MS = TimeUnit.MINUTES.toMillis(30);

    /** Request ID to the time it was stored. */
    private final Cache<String, Long> cache;

    public AtlassianAuthnStateCache(CacheManager cacheManager) {
        this.cache = cacheManager.getCache(CACHE_NAME, String.class, Long.class,
                new CacheSettingsBuilder().expireAfterWrite(LIFETIME_MS, TimeUnit.MILLISECONDS).remote().build());
    }

    @Override
    public void storeRequestId(String requestId, HttpServletResponseFacade response) {
        cache.put(requestId, System.currentTimeMillis());
    }

    /** Removing the entry only succeeds for one caller, so an ID can't be consumed twice. */
    @Override
    public boolean consumeRequestId(String requestId) {
        Long stored = requestId == null ? null : cache.get(requestId);
        return stored != null && cache.remove(requestId, stored) && System.currentTimeMillis() - stored < LIFETIME_MS;
    }
}
