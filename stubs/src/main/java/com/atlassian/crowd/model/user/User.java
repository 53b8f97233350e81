/*
 * Stand-in for the host's Crowd API: a directory's user with its name parts.
 */
package com.atlassian.crowd.model.user;

public interface User extends com.atlassian.crowd.embedded.api.User {

    String getFirstName();

    String getLastName();
}
