/*
 * Stand-in for the host's SAL API: the key that names a user.
 */
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey {

    private final String stringValue;

    public UserKey(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && Objects.equals(stringValue, ((UserKey) o).stringValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(stringValue);
    }

    @Override
    public String toString() {
        return stringValue;
    }
}
