/*
 * Stand-in for the host's Crowd API: named, possibly multi-valued attributes of a user or
 * directory.
 */
package com.atlassian.crowd.embedded.api;

import java.util.Set;

public interface Attributes {

    /** Null when the key is absent. */
    Set<String> getValues(String key);

    /** One of the key's values, or null when the key is absent. */
    String getValue(String key);

    Set<String> getKeys();

    boolean isEmpty();
}
