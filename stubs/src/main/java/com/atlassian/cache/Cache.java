/*
 * Stand-in for the host's cache API (atlassian-cache): one named cache of keys and values; an
 * entry may vanish at any time (expiry, eviction), so callers treat it as a hint.
 */
package com.atlassian.cache;

public interface Cache<K, V> {

    /** Null when there is no entry. */
    V get(K key);

    void put(K key, V value);

    /** The value already there, or null when this one was stored. */
    V putIfAbsent(K key, V value);

    void remove(K key);

    /** True when the entry held this value and was removed. */
    boolean remove(K key, V value);

    /** True when the entry held oldValue and now holds newValue. */
    boolean replace(K key, V oldValue, V newValue);
}
