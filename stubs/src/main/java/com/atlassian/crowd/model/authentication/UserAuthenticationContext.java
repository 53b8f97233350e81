/*
 * Stand-in for the host's Crowd API: who asks a remote Crowd to authenticate, with what.
 */
package com.atlassian.crowd.model.authentication;

import com.atlassian.crowd.embedded.api.PasswordCredential;

public class UserAuthenticationContext {

    private final String name;
    private final PasswordCredential credential;
    private final ValidationFactor[] validationFactors;
    private final String application;

    public UserAuthenticationContext(String name, PasswordCredential credential, ValidationFactor[] validationFactors, String application) {
        this.name = name;
        this.credential = credential;
        this.validationFactors = validationFactors;
        this.application = application;
    }

    public String getName() {
        return name;
    }

    public PasswordCredential getCredential() {
        return credential;
    }

    public ValidationFactor[] getValidationFactors() {
        return validationFactors;
    }

    public String getApplication() {
        return application;
    }
}
