/*
 * Stand-in for the host's Crowd API: a searchable property of an entity.
 */
package com.atlassian.crowd.search.query.entity.restriction;

public class PropertyImpl<T> implements Property<T> {

    private final String propertyName;
    private final Class<T> propertyType;

    public PropertyImpl(String propertyName, Class<T> propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public Class<T> getPropertyType() {
        return propertyType;
    }
}
