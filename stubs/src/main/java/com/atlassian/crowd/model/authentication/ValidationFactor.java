/*
 * Stand-in for the host's Crowd API: one named fact (such as the client address) an
 * authentication is bound to.
 */
package com.atlassian.crowd.model.authentication;

public class ValidationFactor {

    private final String name;
    private final String value;

    public ValidationFactor(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
