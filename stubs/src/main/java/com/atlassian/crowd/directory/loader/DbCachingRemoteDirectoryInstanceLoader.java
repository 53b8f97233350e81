/*
 * Stand-in for the host's Crowd API: makes the implementation behind a caching directory's
 * configuration.
 */
package com.atlassian.crowd.directory.loader;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryInstantiationException;

public interface DbCachingRemoteDirectoryInstanceLoader {

    RemoteDirectory getDirectory(Directory directory) throws DirectoryInstantiationException;
}
