/*
 * The ways a Kerberos principal name ("user@REALM") is turned into a candidate username for the
 * host's directories. UserLookupService builds one candidate per action and tries them in order of
 * how often each has matched lately.
 */
package org.obredor.atlaskerb.userlookup;

public enum UsernameTransformAction {
    /** The name the admin's mapping file gives the principal; without an entry, the principal itself. */
    USERNAME_FROM_MAPPING_FILE,
    /** The first matching rewrite rule's result; without a match, the principal itself. */
    REGEX,
    /** The user part, before the first "@". */
    USERNAME,
    USERNAME_LOWERCASE,
    USERNAME_UPPERCASE,
    /** The whole principal; for Active Directory, the name found by its userPrincipalName. */
    USER_PRINCIPAL_NAME,
    USER_PRINCIPAL_NAME_LOWERCASE,
    USER_PRINCIPAL_NAME_UPPERCASE,
    /** The user part with the configured additional suffix: "user@suffix". */
    ADDITIONAL_SUFFIX,
    ADDITIONAL_SUFFIX_LOWERCASE,
    ADDITIONAL_SUFFIX_UPPERCASE,
    /** Active Directory whose username attribute is not sAMAccountName: that attribute, found by sAMAccountName. */
    NON_STANDARD_NAME_ATTRIBUTE,
    /** Active Directory: the user part, which is the sAMAccountName. */
    SAM_ACCOUNT_NAME
}
