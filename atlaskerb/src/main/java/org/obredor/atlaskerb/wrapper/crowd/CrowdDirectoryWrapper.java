/*
 * A user directory as the admin pages' Velocity templates read it.
 */
package org.obredor.atlaskerb.wrapper.crowd;

import com.atlassian.crowd.embedded.api.Directory;

public class CrowdDirectoryWrapper {

    private final Directory directory;

    public CrowdDirectoryWrapper(Directory directory) {
        this.directory = directory;
    }

    public Long getId() {
        return directory.getId();
    }

    public String getName() {
        return directory.getName();
    }

    public boolean isActive() {
        return directory.isActive();
    }
}
