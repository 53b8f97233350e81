/*
 * Jira's adapter. Only its name is used so far (the plug-in tests for it); Bitbucket is the one
 * product adapter written.
 */
package org.obredor.atlaskerb.hostapp;

public abstract class JiraHostApp extends DefaultHostApp {

    private JiraHostApp() {
        super(null, null, null, null, null, null, null, null, null, null, null);
    }
}
