/*
 * Stand-in for the host's Crowd API: the kind of entity (user or group) a search is about.
 */
package com.atlassian.crowd.search;

public final class EntityDescriptor {

    public enum Entity {
        USER,
        GROUP
    }

    private static final EntityDescriptor USER = new EntityDescriptor(Entity.USER);
    private static final EntityDescriptor GROUP = new EntityDescriptor(Entity.GROUP);

    private final Entity entityType;

    private EntityDescriptor(Entity entityType) {
        this.entityType = entityType;
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    public Entity getEntityType() {
        return entityType;
    }
}
