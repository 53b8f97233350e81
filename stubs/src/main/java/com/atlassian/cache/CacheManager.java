/*
 * Stand-in for the host's cache API (atlassian-cache): named caches, cluster-wide in the real host.
 * standin.MemoryCacheManager keeps them in memory.
 */
package com.atlassian.cache;

public interface CacheManager {

    /** The cache of this name, made with the settings the first time it is asked for. */
    <K, V> Cache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType, CacheSettings settings);
}
