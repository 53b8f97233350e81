/*
 * Stand-in for the host's Crowd API: reads and changes the users, groups and memberships of one
 * directory, named by its id.
 */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DirectoryManager {

    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;

    User findUserByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    /** The query's return type is the user model type or String (the names). */
    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    User addUser(long directoryId, UserTemplate user, PasswordCredential credential)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserAlreadyExistsException, OperationFailedException;

    /** Replaces the values of the given keys and keeps the other attributes. */
    void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    void removeUser(long directoryId, String userName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    Group findGroupByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    Group addGroup(long directoryId, GroupTemplate group)
            throws DirectoryPermissionException, DirectoryNotFoundException, InvalidGroupException, OperationFailedException;

    void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            ReadOnlyGroupException, MembershipAlreadyExistsException, OperationFailedException;

    void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            ReadOnlyGroupException, MembershipNotFoundException, OperationFailedException;

    /** The query's return type is the group model type or String (the names). */
    <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    /** As searchDirectGroupRelationships, following groups that are members of groups. */
    <T> List<T> searchNestedGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;
}
