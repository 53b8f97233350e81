/*
 * What an identity provider's answer (SAML or OpenID Connect) says about who logs in: the username
 * it gave and the local account and directory that username was resolved to, if any.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;

import org.obredor.atlaskerb.kerberos.PrincipalEntry;

public class FederatedIdentityResponseEvaluationResult {

    private final String searchedUsername;
    private final PrincipalEntry resolvedPrincipalEntry;
    private final Directory resolvedUserDirectory;

    public FederatedIdentityResponseEvaluationResult(String searchedUsername, PrincipalEntry resolvedPrincipalEntry,
                                                     Directory resolvedUserDirectory) {
        this.searchedUsername = searchedUsername;
        this.resolvedPrincipalEntry = resolvedPrincipalEntry;
        this.resolvedUserDirectory = resolvedUserDirectory;
    }

    /** The username the IdP gave; null when it gave none. */
    public String getSearchedUsername() {
        return searchedUsername;
    }

    /** The local account found (FOUND or INACTIVE); null when none was. */
    public PrincipalEntry getResolvedPrincipalEntry() {
        return resolvedPrincipalEntry;
    }

    /** The directory the account was found in; null when none was. */
    public Directory getResolvedUserDirectory() {
        return resolvedUserDirectory;
    }
}
