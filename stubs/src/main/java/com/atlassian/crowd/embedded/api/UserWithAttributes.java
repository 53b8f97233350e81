/*
 * Stand-in for the host's Crowd API: a user with its attributes.
 */
package com.atlassian.crowd.embedded.api;

public interface UserWithAttributes extends User, Attributes {
}
