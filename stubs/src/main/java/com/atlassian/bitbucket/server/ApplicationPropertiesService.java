/*
 * Stand-in for Bitbucket's API: the host's own configuration.
 */
package com.atlassian.bitbucket.server;

public interface ApplicationPropertiesService {

    String getJdbcUrl();
}
