/*
 * What searching one user directory for an identity provider's username gave: the user was not
 * found there, was found but inactive, or was resolved to an active user with a profile.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.user.UserProfile;

import org.obredor.atlaskerb.kerberos.PrincipalEntry;

public final class UsernameSearchResult {

    private final Directory directory;
    private final PrincipalEntry principalEntry;
    private final UserProfile userProfile;

    private UsernameSearchResult(Directory directory, PrincipalEntry principalEntry, UserProfile userProfile) {
        this.directory = directory;
        this.principalEntry = principalEntry;
        this.userProfile = userProfile;
    }

    public static UsernameSearchResult notFound(Directory directory) {
        return new UsernameSearchResult(directory, null, null);
    }

    public static UsernameSearchResult inactive(Directory directory, PrincipalEntry principalEntry) {
        return new UsernameSearchResult(directory, principalEntry, null);
    }

    public static UsernameSearchResult resolved(Directory directory, PrincipalEntry principalEntry, UserProfile userProfile) {
        return new UsernameSearchResult(directory, principalEntry, userProfile);
    }

    public Directory getDirectory() {
        return directory;
    }

    /** Null when the user was not found in the directory. */
    public PrincipalEntry getPrincipalEntry() {
        return principalEntry;
    }

    /** Only a resolved result has one. */
    public UserProfile getUserProfile() {
        return userProfile;
    }
}
