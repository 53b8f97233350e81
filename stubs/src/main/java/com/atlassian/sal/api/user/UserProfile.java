/*
 * Stand-in for the host's SAL API: a user as SAL shows it.
 */
package com.atlassian.sal.api.user;

public interface UserProfile {

    UserKey getUserKey();

    String getUsername();
}
