/*
 * Stand-in for Bitbucket's internal user entity: a user backed by a Crowd directory user.
 */
package com.atlassian.stash.internal.user;

public class InternalNormalUser extends InternalApplicationUser {

    private final String displayName;
    private final String emailAddress;
    private final boolean active;

    public InternalNormalUser(Integer id, String name, String displayName, String emailAddress, boolean active) {
        super(id, name);
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }
}
