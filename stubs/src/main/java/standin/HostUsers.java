/*
 * Stand-in for the host's user services over the in-memory Crowd: SAL's UserManager (the remote
 * user is the one the session's "__bbs.security.ctx" state names, else the request's own remote
 * user), Bitbucket's UserService and LicenseService (a user may log in when active and in the
 * licence group stash-users), and SAL's AuthenticationListener. Users get a numeric id the first
 * time the host sees them; a user's key is the lower-cased name; the system administrators are
 * the members of stash-administrators.
 */
package standin;

import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.stash.internal.crowd.CrowdControl;
import com.atlassian.stash.internal.spring.security.AuthenticatedUserState;
import com.atlassian.stash.internal.user.InternalNormalUser;

import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostUsers implements UserManager, UserService, LicenseService, AuthenticationListener {

    public static final String LICENSE_GROUP = "stash-users";
    public static final String SYSADMIN_GROUP = "stash-administrators";

    private static final Logger log = LoggerFactory.getLogger(HostUsers.class);

    private final InMemoryCrowd crowd;
    private final Map<String, Integer> ids = new LinkedHashMap<>();

    public HostUsers(InMemoryCrowd crowd) {
        this.crowd = crowd;
        crowd.getApplicationUsers().forEach(u -> idOf(u.getName()));
    }

    private synchronized int idOf(String name) {
        return ids.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> ids.size() + 1);
    }

    /** The application's user of that name, or null. */
    public ApplicationUser getUserByName(String name) {
        User user = name == null ? null : crowd.getUser(name);
        return user == null ? null
                : new InternalNormalUser(idOf(user.getName()), user.getName(), user.getDisplayName(), user.getEmailAddress(), user.isActive());
    }

    /** The application's user with that id, or null. */
    public synchronized ApplicationUser getUserById(int id) {
        return ids.entrySet().stream().filter(e -> e.getValue() == id).findFirst()
                .map(e -> getUserByName(e.getKey())).orElse(null);
    }

    /** The user the session is logged in as, or null. */
    public ApplicationUser getSessionUser(HttpSession session) {
        Object state = session == null ? null : session.getAttribute(AuthenticatedUserState.SESSION_KEY);
        return state instanceof AuthenticatedUserState ? getUserById(((AuthenticatedUserState) state).getUserId()) : null;
    }

    /** The active user the name and password are right for, else null. */
    public ApplicationUser checkPassword(String name, String password) {
        User user = crowd.authenticate(name, password);
        return user == null ? null : getUserByName(user.getName());
    }

    /** Checks the password; on success logs a new session in as the user and returns the user. */
    public ApplicationUser login(HttpServletRequest request, String name, String password) {
        ApplicationUser appUser = checkPassword(name, password);
        if (appUser == null) {
            return null;
        }
        HttpSession old = request.getSession(false);
        if (old != null) {
            old.invalidate();
        }
        request.getSession(true).setAttribute(AuthenticatedUserState.SESSION_KEY,
                new AuthenticatedUserState(appUser.getId(), Map.of()));
        return appUser;
    }

    public boolean isMember(String userName, String group) {
        return crowd.isUserMemberOfGroup(userName, group);
    }

    @Override
    public Principal resolve(String username) {
        return getUserByName(username);
    }

    @Override
    public UserProfile getUserProfile(String username) {
        ApplicationUser user = getUserByName(username);
        return user == null ? null : new Profile(user);
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        ApplicationUser user = getSessionUser(request.getSession(false));
        return user != null ? new Profile(user) : getUserProfile(request.getRemoteUser());
    }

    @Override
    public UserKey getRemoteUserKey(HttpServletRequest request) {
        UserProfile profile = getRemoteUser(request);
        return profile == null ? null : profile.getUserKey();
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return userKey != null && isMember(userKey.getStringValue(), SYSADMIN_GROUP);
    }

    @Override
    public Iterable<String> findGroupNamesByPrefix(String prefix, int startIndex, int maxResults) {
        List<String> names = new ArrayList<>();
        for (String name : crowd.search(QueryBuilder.queryFor(String.class, EntityDescriptor.group()).returningAtMost(EntityQuery.ALL_RESULTS))) {
            if (name.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
                names.add(name);
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        int from = Math.min(Math.max(startIndex, 0), names.size());
        return names.subList(from, maxResults < 0 ? names.size() : Math.min(names.size(), from + maxResults));
    }

    @Override
    public boolean canLogin(Principal user) {
        ApplicationUser appUser = user == null ? null : getUserByName(user.getName());
        return appUser != null && appUser.isActive() && isMember(appUser.getName(), LICENSE_GROUP);
    }

    /** Records the time of the authentication on the user, as the host's own login does. */
    @Override
    public void authenticationSuccess(Authenticator.Result result, HttpServletRequest request, HttpServletResponse response) {
        User user = crowd.getUser(result.getPrincipal().getName());
        if (user != null) {
            new CrowdControl(crowd).setUserAttribute(user, "lastAuthenticationTimestamp", System.currentTimeMillis());
        }
        log.info("Authenticated {} ({})", result.getPrincipal().getName(), result.getMessage() == null ? "" : result.getMessage().getKey());
    }

    /** A user as SAL shows it. */
    public static final class Profile implements UserProfile {
        private final ApplicationUser user;

        Profile(ApplicationUser user) {
            this.user = user;
        }

        @Override
        public UserKey getUserKey() {
            return new UserKey(user.getName().toLowerCase(Locale.ROOT));
        }

        @Override
        public String getUsername() {
            return user.getName();
        }
    }
}
