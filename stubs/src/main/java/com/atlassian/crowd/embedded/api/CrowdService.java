/*
 * Stand-in for the host's Crowd API: users and memberships as the application sees them, each
 * name resolved in the first directory, in directory order, that has it.
 */
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.search.query.entity.EntityQuery;

public interface CrowdService {

    /** Null when no directory has the user. */
    User getUser(String name);

    /** Null when no directory has the user. */
    UserWithAttributes getUserWithAttributes(String name);

    boolean isUserMemberOfGroup(String userName, String groupName);

    /** Users or groups across the directories, each name once, as the query asks. */
    <T> Iterable<T> search(EntityQuery<T> query);

    /** Removes the user from its directory; false when it was not there. */
    boolean removeUser(User user);
}
