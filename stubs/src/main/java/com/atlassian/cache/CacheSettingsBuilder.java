/*
 * Stand-in for the host's cache API (atlassian-cache): builds CacheSettings.
 */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private Long expireAfterWriteMillis;
    private boolean remote;

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        this.expireAfterWriteMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder remote() {
        this.remote = true;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWriteMillis, remote);
    }
}
