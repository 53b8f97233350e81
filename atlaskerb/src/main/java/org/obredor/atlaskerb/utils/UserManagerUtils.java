/*
 * Null-safe ways to name a user in logs and to read the username from a SAL profile.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.user.UserProfile;

import io.vavr.control.Option;

import java.security.Principal;

public final class UserManagerUtils {

    public static final String ANONYMOUS = "<anonymous>";

    private UserManagerUtils() {
    }

    public static String nullsafeUsernameOrAnonymous(Principal principal) {
        return principal == null || principal.getName() == null ? ANONYMOUS : principal.getName();
    }

    public static Option<String> extractUsername(UserProfile userProfile) {
        return Option.of(userProfile).map(UserProfile::getUsername);
    }
}
