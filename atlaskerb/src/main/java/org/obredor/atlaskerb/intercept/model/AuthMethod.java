/*
 * How a user was authenticated, or tried to be: recorded in the audit log and used to pick the
 * rules that decide who may log in which way.
 */
package org.obredor.atlaskerb.intercept.model;

public enum AuthMethod {
    KERBEROS("Kerberos"),
    API_TOKEN("API token"),
    RESOURCE_SERVER_JWT_AUTH("OAuth resource server JWT"),
    USERNAME_FROM_HEADER("Username from header"),
    LOCAL_LOGIN("Local login"),
    BASIC_AUTH("Basic authentication");

    private final String alias;

    AuthMethod(String alias) {
        this.alias = alias;
    }

    /** A readable name for logs and audit records. */
    public String getAlias() {
        return alias;
    }
}
