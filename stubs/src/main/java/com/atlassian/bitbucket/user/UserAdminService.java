/*
 * Stand-in for Bitbucket's API: user administration. The plug-in only uses its class loader, to
 * reach the host's internal classes.
 */
package com.atlassian.bitbucket.user;

public interface UserAdminService {
}
