/*
 * Holds the result of looking up a user for a Kerberos principal: a lookup state, the principal
 * when there is one, and optionally the username that was refused because of a username collision.
 */
package org.obredor.atlaskerb.kerberos;

import java.security.Principal;
import java.util.Optional;

public class PrincipalEntry {
    private Principal principal;
    private final UserState searchResultState;
    private String refusedUsername;

    public enum UserState {FOUND, NOT_FOUND, INACTIVE}

    /**
     * Rejects a null principal only for FOUND. NOT_FOUND and INACTIVE entries may carry no
     * principal.
     */
    public PrincipalEntry(Principal principal, UserState searchResult) {
        if (principal == null && searchResult == UserState.FOUND) {
            throw new IllegalStateException("PrincipalEntry for an active user with null principal set. Null principal is only allowed when user is inactive");
        }
        this.principal = principal;
        this.searchResultState = searchResult;
    }

    /**
     * A refused entry is NOT_FOUND with a null principal. Only the stored username sets it apart
     * from an ordinary miss, and isRefusedForUsernameCollision tests exactly that.
     */
    public static PrincipalEntry refusedForUsernameCollision(String username) {
        PrincipalEntry entry = new PrincipalEntry(null, UserState.NOT_FOUND);
        entry.refusedUsername = username;
        return entry;
    }

    public boolean isRefusedForUsernameCollision() {
        return refusedUsername != null;
    }

    public String getRefusedUsername() {
        return refusedUsername;
    }

    public Optional<Principal> getPrincipal() {
        return Optional.ofNullable(principal);
    }

    public void setPrincipal(Principal principal) {
        this.principal = principal;
    }

    public UserState getUserState() {
        return searchResultState;
    }


}
