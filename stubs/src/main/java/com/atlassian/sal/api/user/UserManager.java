/*
 * Stand-in for the host's SAL API: the users the host knows and the one logged in on a request.
 */
package com.atlassian.sal.api.user;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {

    /** Throws the unchecked UserResolutionException when the name is ambiguous. */
    Principal resolve(String username);

    UserProfile getUserProfile(String username);

    UserProfile getRemoteUser(HttpServletRequest request);

    UserKey getRemoteUserKey(HttpServletRequest request);

    boolean isSystemAdmin(UserKey userKey);

    /** The names of the groups that start with prefix ("" for all), from startIndex on; maxResults -1 for no limit. */
    Iterable<String> findGroupNamesByPrefix(String prefix, int startIndex, int maxResults);
}
