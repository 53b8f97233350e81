/*
 * Stand-in for the host's cache API (atlassian-cache): how a cache keeps its entries. Made by
 * CacheSettingsBuilder.
 */
package com.atlassian.cache;

public class CacheSettings {

    private final Long expireAfterWriteMillis;
    private final boolean remote;

    CacheSettings(Long expireAfterWriteMillis, boolean remote) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.remote = remote;
    }

    /** Null when entries don't expire. */
    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }

    /** Shared by every node of a cluster. */
    public Boolean getRemote() {
        return remote;
    }
}
