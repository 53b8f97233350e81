/*
 * Stand-in for the host's Crowd API: a directory served by a remote Crowd server.
 */
package com.atlassian.crowd.directory;

import com.atlassian.crowd.service.client.CrowdClient;

public class RemoteCrowdDirectory implements RemoteDirectory {

    private final long directoryId;
    private final CrowdClient crowdClient;

    public RemoteCrowdDirectory(long directoryId, CrowdClient crowdClient) {
        this.directoryId = directoryId;
        this.crowdClient = crowdClient;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    public CrowdClient getCrowdClient() {
        return crowdClient;
    }
}
