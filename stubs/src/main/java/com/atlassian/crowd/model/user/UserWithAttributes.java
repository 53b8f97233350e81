/*
 * Stand-in for the host's Crowd API: a directory's user with its attributes.
 */
package com.atlassian.crowd.model.user;

public interface UserWithAttributes extends User, com.atlassian.crowd.embedded.api.UserWithAttributes {
}
