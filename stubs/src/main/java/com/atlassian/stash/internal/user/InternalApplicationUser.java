/*
 * Stand-in for Bitbucket's internal user entity: the superclass of the principals the host hands
 * out, declaring the numeric id that the plug-in reads by reflection.
 */
package com.atlassian.stash.internal.user;

import com.atlassian.bitbucket.user.ApplicationUser;

import java.util.Objects;

public abstract class InternalApplicationUser implements ApplicationUser {

    private final Integer id;
    private final String name;

    protected InternalApplicationUser(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InternalApplicationUser && Objects.equals(id, ((InternalApplicationUser) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return name + "#" + id;
    }
}
