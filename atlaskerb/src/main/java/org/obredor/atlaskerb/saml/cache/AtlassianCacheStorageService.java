/*
 * OpenSAML's storage service over a cache of the host's CacheManager, so that what the SAML
 * replay cache remembers (the IDs of accepted responses and assertions) is shared by every node.
 * A record is kept as text, "version|expiration|value", under context and key; an expired record
 * reads as missing. The host's cache can't list a context's keys, so the operations on whole
 * contexts are not offered.
 */
package org.obredor.atlaskerb.saml.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.shibboleth.utilities.java.support.collection.Pair;

import obredor.shaded.org.opensaml.storage.AbstractStorageService;
import obredor.shaded.org.opensaml.storage.StorageRecord;
import obredor.shaded.org.opensaml.storage.VersionMismatchException;

import org.apache.commons.lang3.StringUtils;

public class AtlassianCacheStorageService extends AbstractStorageService {

    static final String CACHE_NAME = "org.obredor.atlaskerb.saml.storage";

    private final Cache<String, String> cache;

    public AtlassianCacheStorageService(CacheManager cacheManager) {
        // Nothing the replay cache keeps lives longer than a few minutes; the cache's own expiry
        // bounds what is left behind.
        this.cache = cacheManager.getCache(CACHE_NAME, String.class, String.class,
                new CacheSettingsBuilder().expireAfterWrite(1, TimeUnit.HOURS).remote().build());
        setId(CACHE_NAME);
        // The cache takes keys of any length; these are the limits the replay cache checks against.
        setContextSize(255);
        setKeySize(255);
        setValueSize(Integer.MAX_VALUE);
    }

    @Override
    public boolean create(String context, String key, String value, Long expiration) throws IOException {
        String cacheKey = cacheKey(context, key);
        String stored = format(1, expiration, value);
        String existing = cache.putIfAbsent(cacheKey, stored);
        // An expired record may be overwritten.
        return existing == null || parse(existing) == null && cache.replace(cacheKey, existing, stored);
    }

    @Override
    public <T> StorageRecord<T> read(String context, String key) throws IOException {
        Stored stored = parse(cache.get(cacheKey(context, key)));
        return stored == null ? null : stored.record();
    }

    @Override
    public <T> Pair<Long, StorageRecord<T>> read(String context, String key, long version) throws IOException {
        Stored stored = parse(cache.get(cacheKey(context, key)));
        if (stored == null) {
            return new Pair<>();
        }
        return new Pair<>(stored.version, stored.version == version ? null : stored.record());
    }

    @Override
    public boolean update(String context, String key, String value, Long expiration) throws IOException {
        return changeAnyVersion(context, key, value, expiration, false);
    }

    @Override
    public Long updateWithVersion(long version, String context, String key, String value, Long expiration)
            throws IOException, VersionMismatchException {
        return change(context, key, version, value, expiration, false);
    }

    @Override
    public boolean updateExpiration(String context, String key, Long expiration) throws IOException {
        return changeAnyVersion(context, key, null, expiration, true);
    }

    @Override
    public boolean delete(String context, String key) throws IOException {
        String cacheKey = cacheKey(context, key);
        String existing = cache.get(cacheKey);
        return existing != null && parse(existing) != null && cache.remove(cacheKey, existing);
    }

    @Override
    public boolean deleteWithVersion(long version, String context, String key) throws IOException, VersionMismatchException {
        String cacheKey = cacheKey(context, key);
        String existing = cache.get(cacheKey);
        Stored stored = parse(existing);
        if (stored == null) {
            return false;
        }
        if (stored.version != version) {
            throw new VersionMismatchException();
        }
        return cache.remove(cacheKey, existing);
    }

    /** Expired records go by themselves. */
    @Override
    public void reap(String context) {
    }

    @Override
    public void updateContextExpiration(String context, Long expiration) throws IOException {
        throw new IOException("The host's cache can't change a whole context");
    }

    @Override
    public void deleteContext(String context) throws IOException {
        throw new IOException("The host's cache can't delete a whole context");
    }

    private boolean changeAnyVersion(String context, String key, String value, Long expiration, boolean sameVersion) {
        try {
            return change(context, key, null, value, expiration, sameVersion) != null;
        } catch (VersionMismatchException e) {
            throw new IllegalStateException(e); // no version asked for
        }
    }

    /** The new version, or null when there is no live record; a null value keeps the stored one. */
    private Long change(String context, String key, Long expectedVersion, String value, Long expiration, boolean sameVersion)
            throws VersionMismatchException {
        String cacheKey = cacheKey(context, key);
        String existing = cache.get(cacheKey);
        Stored stored = parse(existing);
        if (stored == null) {
            return null;
        }
        if (expectedVersion != null && stored.version != expectedVersion) {
            throw new VersionMismatchException();
        }
        long version = sameVersion ? stored.version : stored.version + 1;
        return cache.replace(cacheKey, existing, format(version, expiration, value == null ? stored.value : value)) ? version : null;
    }

    private static String cacheKey(String context, String key) {
        return context + "\u0000" + key;
    }

    private static String format(long version, Long expiration, String value) {
        return version + "|" + (expiration == null ? "" : expiration) + "|" + value;
    }

    /** Null for no record or an expired one. */
    private static Stored parse(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split("\\|", 3);
        Long expiration = StringUtils.isEmpty(parts[1]) ? null : Long.valueOf(parts[1]);
        if (expiration != null && expiration <= System.currentTimeMillis()) {
            return null;
        }
        return new Stored(Long.parseLong(parts[0]), expiration, parts[2]);
    }

    private static final class Stored {
        final long version;
        final Long expiration;
        final String value;

        Stored(long version, Long expiration, String value) {
            this.version = version;
            this.expiration = expiration;
            this.value = value;
        }

        <T> StorageRecord<T> record() {
            return new StorageRecord<T>(value, expiration) {
                {
                    setVersion(version);
                }
            };
        }
    }
}
