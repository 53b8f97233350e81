/*
 * How the evaluation of an identity provider's answer ended: a local account to log in, or why
 * there is none.
 */
package org.obredor.atlaskerb.identityproviders;

public enum ResponseEvaluationCode {
    /** An active local account was found. */
    SUCCESS,
    /** The account found is inactive. */
    USER_INACTIVE,
    /** No local account has the username. */
    USER_NOT_FOUND,
    /** The answer names no user. */
    USERNAME_MISSING,
    /** The SAML response failed validation, so it was not evaluated. */
    FAILED_SAML_VALIDATION
}
