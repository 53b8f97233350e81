/*
 * Jira's adapter. Only its name is used so far (the plug-in tests for it); Bitbucket is the one
 * product adapter written.
 */
package org.obredor.atlaskerb.hostapp;

public abstract class JiraHostApp extends DefaultHostApp {

    private JiraHostApp() {
        super(null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Whether Jira lets a user in: any application role, or the global admin permission. Jira's
     * permission services are not present on the hosts this plug-in runs on, so asking fails.
     */
    public static class CanUseStatus {

        private final String username;
        private boolean anyRole;
        private boolean globalAdminPermission;

        public CanUseStatus(String username) {
            this.username = username;
        }

        public CanUseStatus invoke() {
            throw new UnsupportedOperationException("Jira's permission services are not available to check " + username);
        }

        public boolean hasAnyRole() {
            return anyRole;
        }

        public boolean hasGlobalAdminPermission() {
            return globalAdminPermission;
        }
    }
}
