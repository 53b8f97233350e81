/*
 * Stand-in for the host's Crowd API: the changes a directory may allow.
 */
package com.atlassian.crowd.embedded.api;

public enum OperationType {
    CREATE_USER,
    CREATE_GROUP,
    UPDATE_USER,
    UPDATE_GROUP,
    UPDATE_USER_ATTRIBUTE,
    UPDATE_GROUP_ATTRIBUTE,
    DELETE_USER,
    DELETE_GROUP
}
