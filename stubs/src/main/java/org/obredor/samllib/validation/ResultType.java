/*
 * Replacement for the maker's SAML service-provider library: the reasons a SAML response or
 * logout message can fail validation. The model keys each one carries are listed with it.
 */
package org.obredor.samllib.validation;

public enum ResultType {
    /** The message is missing or not SAML of the expected kind. Model: error. */
    MESSAGE_INVALID,
    /** The IdP answered with an error. Model: status (the Status), statusCode. */
    STATUS_CODE_NOT_SUCCESS,
    /** Model: issuer, expectedIssuer. */
    RESPONSE_ISSUER_UNEXPECTED_VALUE,
    /** Model: issuer, expectedIssuer. */
    ASSERTION_ISSUER_UNEXPECTED_VALUE,
    /** Model: destination, expectedDestination. */
    RESPONSE_DESTINATION_INVALID,
    /** Neither the message nor (for a Response) its assertions are signed. */
    SIGNATURE_MISSING,
    /** Model: error. */
    RESPONSE_SIGNATURE_INVALID,
    /** Model: error. */
    ASSERTION_SIGNATURE_INVALID,
    /** Model: issueInstant, now. */
    RESPONSE_ISSUE_INSTANT_INVALID,
    /** Model: issueInstant, now. */
    ASSERTION_ISSUE_INSTANT_INVALID,
    /** A plaintext assertion where encrypted ones are required. */
    ASSERTION_NOT_ENCRYPTED,
    /** Model: error, and algorithms when a weak algorithm was refused. */
    ASSERTION_DECRYPT_FAILED,
    ASSERTION_MISSING,
    /** Model: count. */
    MULTIPLE_ASSERTIONS,
    /** Model: notBefore, notOnOrAfter, now. */
    ASSERTION_CONDITIONS_NOT_MET,
    /** Model: audiences, expectedAudience. */
    SUBJECT_CONFIRMATION_DATA__ASSERTION_MISSING_AUDIENCE_RESTRICTION,
    /** No bearer subject confirmation. */
    SUBJECT_CONFIRMATION_MISSING,
    /** Model: recipient, expectedRecipient. */
    SUBJECT_CONFIRMATION_DATA_UNEXPECTED_RECIPIENT,
    /** Model: notOnOrAfter, now. */
    SUBJECT_CONFIRMATION_DATA_EXPIRED,
    /** An unsolicited response where solicited ones are required (added by the SPI). */
    SUBJECT_CONFIRMATION_DATA_MISSING_IN_RESPONSE_TO,
    /** The InResponseTo names no request outstanding in this browser. Model: inResponseTo. */
    SUBJECT_CONFIRMATION_DATA_UNEXPECTED_IN_RESPONSE_TO,
    /** Model: id. */
    RESPONSE_REPLAYED,
    /** Model: id. */
    ASSERTION_REPLAYED,
    /** Single logout is off for the IdP, or it has no single logout URL. */
    SINGLE_LOGOUT_NOT_ENABLED,
    /** No SAML session is known for the user, so no LogoutRequest can name it. */
    SESSION_IDENTIFICATION_MISSING,
    /** Model: issuer, expectedIssuer. */
    LOGOUT_ISSUER_UNEXPECTED_VALUE,
    /** Model: error. */
    LOGOUT_SIGNATURE_INVALID,
    /** Model: destination, expectedDestination. */
    LOGOUT_DESTINATION_INVALID,
    /** Model: issueInstant, now. */
    LOGOUT_ISSUE_INSTANT_INVALID,
    /** Model: status (the Status), statusCode. */
    LOGOUT_STATUS_CODE_NOT_SUCCESS,
    /** The LogoutResponse answers no LogoutRequest sent from this browser. Model: inResponseTo. */
    LOGOUT_UNEXPECTED_IN_RESPONSE_TO,
    /** Model: id. */
    LOGOUT_REQUEST_REPLAYED
}
