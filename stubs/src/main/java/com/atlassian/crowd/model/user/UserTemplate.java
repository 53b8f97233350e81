/*
 * Stand-in for the host's Crowd API: the changeable description of a user to add to a directory.
 */
package com.atlassian.crowd.model.user;

public class UserTemplate implements User {

    private String name;
    private long directoryId;
    private boolean active = true;
    private String firstName;
    private String lastName;
    private String displayName;
    private String emailAddress;

    public UserTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    /** Copies the name, directory, state, display name and e-mail address; a Crowd model user also gives its name parts. */
    public UserTemplate(com.atlassian.crowd.embedded.api.User user) {
        this(user.getName(), user.getDirectoryId());
        this.active = user.isActive();
        this.displayName = user.getDisplayName();
        this.emailAddress = user.getEmailAddress();
        if (user instanceof User) {
            this.firstName = ((User) user).getFirstName();
            this.lastName = ((User) user).getLastName();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
