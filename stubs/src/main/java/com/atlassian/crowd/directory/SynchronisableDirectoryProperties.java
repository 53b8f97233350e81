/*
 * Stand-in for the host's Crowd API: the synchronisation settings a directory's attributes hold.
 */
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.Attributes;

public final class SynchronisableDirectoryProperties {

    /** The directory attribute naming when group memberships are synchronised after a login. */
    public static final String SYNC_GROUP_MEMBERSHIP_AFTER_SUCCESSFUL_USER_AUTH_ENABLED =
            "crowd.sync.group.membership.after.successful.user.auth.enabled";

    private SynchronisableDirectoryProperties() {
    }

    public enum SyncGroupMembershipsAfterAuth {
        NEVER,
        WHEN_CREATED,
        ALWAYS;

        /** The mode the directory's attribute names; NEVER when it names none. */
        public static SyncGroupMembershipsAfterAuth forDirectory(Attributes directory) {
            String value = directory.getValue(SYNC_GROUP_MEMBERSHIP_AFTER_SUCCESSFUL_USER_AUTH_ENABLED);
            for (SyncGroupMembershipsAfterAuth mode : values()) {
                if (mode.name().equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            return NEVER;
        }
    }
}
