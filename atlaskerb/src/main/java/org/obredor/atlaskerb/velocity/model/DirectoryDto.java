/*
 * A user directory as the admin pages' templates show it: its id, name and whether it is active.
 */
package org.obredor.atlaskerb.velocity.model;

import com.atlassian.crowd.embedded.api.Directory;

import java.util.List;
import java.util.stream.Collectors;

public final class DirectoryDto {

    private final Long id;
    private final String name;
    private final boolean active;

    private DirectoryDto(Long id, String name, boolean active) {
        this.id = id;
        this.name = name;
        this.active = active;
    }

    public static DirectoryDto from(Directory directory) {
        return new DirectoryDto(directory.getId(), directory.getName(), directory.isActive());
    }

    /** The directories, in the given order. */
    public static List<DirectoryDto> getVelocityCompatibleUserDirectories(List<Directory> directories) {
        return directories.stream().map(DirectoryDto::from).collect(Collectors.toList());
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }
}
