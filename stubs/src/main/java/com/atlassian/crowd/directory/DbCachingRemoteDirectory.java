/*
 * Stand-in for the host's Crowd API: a directory kept in the local database as a cache of the
 * remote directory it holds.
 */
package com.atlassian.crowd.directory;

public class DbCachingRemoteDirectory implements RemoteDirectory {

    private final RemoteDirectory remoteDirectory;

    public DbCachingRemoteDirectory(RemoteDirectory remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    /** The remote directory this one caches. */
    public RemoteDirectory getAuthoritativeDirectory() {
        return remoteDirectory;
    }

    @Override
    public long getDirectoryId() {
        return remoteDirectory.getDirectoryId();
    }
}
