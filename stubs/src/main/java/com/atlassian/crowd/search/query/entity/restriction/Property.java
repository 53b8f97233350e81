/*
 * Stand-in for the host's Crowd API: a searchable property of an entity.
 */
package com.atlassian.crowd.search.query.entity.restriction;

public interface Property<T> {

    String getPropertyName();

    Class<T> getPropertyType();
}
