/*
 * The remote Crowd directories for the admin pages. Each one is either a real Crowd server or a
 * Jira acting as Crowd, as the admin marked it in the directory's crowdType attribute.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.obredor.atlaskerb.hostapp.HostApp;

public final class CrowdUtil {

    /** What serves a remote Crowd directory; the name is stored in the directory's crowdType attribute. */
    public enum CrowdType {
        ATLASSIAN_CROWD, JIRA_CROWD
    }

    private CrowdUtil() {
    }

    /** Puts the host's Crowd directories, in directory order, under "crowdDirectories". */
    public static void addCrowdDirectoriesToModel(Map<String, Object> model, HostApp hostApp) {
        List<Directory> crowdDirectories = hostApp.getCrowdDirectoryService().findAllDirectories().stream()
                .filter(directory -> directory.getType() == DirectoryType.CROWD)
                .collect(Collectors.toList());
        model.put("crowdDirectories", crowdDirectories);
    }
}
