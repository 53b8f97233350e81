/*
 * Stand-in for the host's Crowd API: a password given to a directory.
 */
package com.atlassian.crowd.embedded.api;

public class PasswordCredential {

    private final String credential;

    public PasswordCredential(String credential) {
        this.credential = credential;
    }

    public String getCredential() {
        return credential;
    }
}
