/*
 * Stand-in for the host's Crowd API: the user directories, in the order they are consulted.
 */
package com.atlassian.crowd.embedded.api;

import java.util.List;

public interface CrowdDirectoryService {

    List<Directory> findAllDirectories();

    Directory updateDirectory(Directory directory);

    /** Moves the directory to the position (0 is first) in the order. */
    void setDirectoryPosition(long directoryId, int position);
}
