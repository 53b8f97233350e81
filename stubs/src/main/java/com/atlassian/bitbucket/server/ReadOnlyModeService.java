/*
 * Stand-in for Bitbucket's API: whether the host is in read-only mode (for example during
 * maintenance), when nothing may be changed.
 */
package com.atlassian.bitbucket.server;

public interface ReadOnlyModeService {

    boolean isReadOnly();
}
