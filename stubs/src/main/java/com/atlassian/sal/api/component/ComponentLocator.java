/*
 * Stand-in for the host's SAL API: finds the host's services by type, for code that is not
 * given them by injection. The host installs the locator at start.
 */
package com.atlassian.sal.api.component;

public abstract class ComponentLocator {

    private static ComponentLocator componentLocator;

    public static void setComponentLocator(ComponentLocator locator) {
        componentLocator = locator;
    }

    /** Null when the host has no service of that type, or no locator is installed. */
    public static <T> T getComponent(Class<T> type) {
        ComponentLocator locator = componentLocator;
        return locator == null ? null : locator.getComponentInternal(type);
    }

    protected abstract <T> T getComponentInternal(Class<T> type);
}
