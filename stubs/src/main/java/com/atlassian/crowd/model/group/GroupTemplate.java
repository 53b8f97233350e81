/*
 * Stand-in for the host's Crowd API: the changeable description of a group to add to a
 * directory.
 */
package com.atlassian.crowd.model.group;

public class GroupTemplate implements Group {

    private final String name;
    private long directoryId;

    public GroupTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    public GroupTemplate(Group group) {
        this(group.getName(), group.getDirectoryId());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }
}
