/*
 * Stand-in for Bitbucket's API: the product's users.
 */
package com.atlassian.bitbucket.user;

public interface UserService {

    /** Null when there is no such user. */
    ApplicationUser getUserByName(String name);
}
