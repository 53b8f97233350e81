/*
 * Stand-in for the host's SAL API: a persistent key-value store for plug-in settings. Values are
 * Strings, Lists of Strings, Maps of Strings or Properties.
 */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

    /** Null when the key is absent. */
    Object get(String key);

    /** Stores the value and returns the previous one. A null value removes the key. */
    Object put(String key, Object value);

    /** Removes the key and returns its value. */
    Object remove(String key);
}
