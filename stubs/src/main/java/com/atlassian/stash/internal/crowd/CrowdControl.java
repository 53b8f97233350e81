/*
 * Stand-in for Bitbucket's internal Crowd access, which the plug-in reaches by reflection:
 * setUserAttribute stores an attribute on the Crowd user in its directory.
 */
package com.atlassian.stash.internal.crowd;

import com.atlassian.crowd.embedded.api.User;

import standin.InMemoryCrowd;

public class CrowdControl {

    private final InMemoryCrowd crowd;

    public CrowdControl(InMemoryCrowd crowd) {
        this.crowd = crowd;
    }

    /** The value is kept as its text, so a count read back parses as a number. */
    public void setUserAttribute(User user, String name, Object value) {
        crowd.setUserAttribute(user, name, value);
    }
}
