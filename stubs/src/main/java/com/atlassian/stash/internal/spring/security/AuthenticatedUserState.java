/*
 * Stand-in for Bitbucket's internal security state, which the plug-in creates by reflection: the
 * id of the user a session is logged in as, kept in the session under "__bbs.security.ctx".
 */
package com.atlassian.stash.internal.spring.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AuthenticatedUserState implements Serializable {

    /** The session attribute the host reads the logged-in user from. */
    public static final String SESSION_KEY = "__bbs.security.ctx";

    private final int userId;
    private final Map<String, Object> details;

    public AuthenticatedUserState(int userId, Map<String, Object> details) {
        this.userId = userId;
        this.details = new HashMap<>(details);
    }

    public int getUserId() {
        return userId;
    }

    public Map<String, Object> getDetails() {
        return details;
    }
}
