/*
 * Finds the connector directory the host has set up for a connected application: the active
 * CONNECTOR directory whose "application.name" attribute is that application's name.
 */
package org.obredor.atlaskerb.connector;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ConnectorConfManager {

    static final String APPLICATION_NAME = "application.name";

    private final CrowdDirectoryService crowdDirectoryService;

    @Inject
    public ConnectorConfManager(@ComponentImport CrowdDirectoryService crowdDirectoryService) {
        this.crowdDirectoryService = crowdDirectoryService;
    }

    /** Null when there is no such directory. */
    public Directory getDirectory(String applicationName) throws OperationFailedException {
        for (Directory directory : crowdDirectoryService.findAllDirectories()) {
            if (directory.getType() == DirectoryType.CONNECTOR && directory.isActive()
                    && applicationName.equals(directory.getAttributes().get(APPLICATION_NAME))) {
                return directory;
            }
        }
        return null;
    }
}
