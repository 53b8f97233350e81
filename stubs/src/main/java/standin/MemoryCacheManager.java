/*
 * Part of the stand-in host: the host's CacheManager, with each named cache in memory. An entry
 * written to a cache with expireAfterWrite is gone once that time has passed since it was written.
 */
package standin;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryCacheManager implements CacheManager {

    private final Map<String, MemoryCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType, CacheSettings settings) {
        // Only expireAfterWrite is read from the settings, and only when a name is first asked
        // for, so a later call with other settings gets the first cache; the key and value types
        // go unchecked, and settings such as maxEntries or expireAfterAccess, which the host's
        // caches apply, have no effect here.
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>(settings.getExpireAfterWrite()));
    }

    private static final class Entry<V> {
        final V value;
        final long expiresAt;

        Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {
        private final ConcurrentHashMap<K, Entry<V>> entries = new ConcurrentHashMap<>();
        private final Long expireAfterWrite;

        MemoryCache(Long expireAfterWrite) {
            this.expireAfterWrite = expireAfterWrite;
        }

        private Entry<V> entry(V value) {
            return new Entry<>(value, expireAfterWrite == null ? Long.MAX_VALUE : System.currentTimeMillis() + expireAfterWrite);
        }

        /** The live entry; an expired one is dropped. */
        private Entry<V> live(K key) {
            Entry<V> e = entries.get(key);
            if (e != null && e.expiresAt <= System.currentTimeMillis()) {
                entries.remove(key, e);
                return null;
            }
            return e;
        }

        @Override
        public V get(K key) {
            Entry<V> e = live(key);
            return e == null ? null : e.value;
        }

        @Override
        public void put(K key, V value) {
            entries.put(key, entry(value));
        }

        @Override
        public V putIfAbsent(K key, V value) {
            live(key);
            Entry<V> old = entries.putIfAbsent(key, entry(value));
            return old == null ? null : old.value;
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }

        @Override
        public boolean remove(K key, V value) {
            Entry<V> e = live(key);
            return e != null && Objects.equals(e.value, value) && entries.remove(key, e);
        }

        @Override
        public boolean replace(K key, V oldValue, V newValue) {
            Entry<V> e = live(key);
            return e != null && Objects.equals(e.value, oldValue) && entries.replace(key, e, entry(newValue));
        }
    }
}
