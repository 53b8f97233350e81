package org.obredor.atlaskerb.userlookup;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserResolutionException;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ksso.scim.spi.ScimServerSpi;

import io.prometheus.client.Summary;
import io.vavr.collection.Iterator;
import io.vavr.control.Option;

import java.security.Principal;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.cache.KerberosUserLookupFromFileCache;
import org.obredor.atlaskerb.debuginfo.DebugInfo;
import org.obredor.atlaskerb.debuginfo.DebugInfoWriter;
import org.obredor.atlaskerb.diagnostics.metrics.KSSOPluginMetrics;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.UsernameSearchResult;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.kerberos.AtlDirectoryManager;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.CrowdClassLoaderUtil;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.wrapper.crowd.CrowdDirectoryWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Looks up users in the host application's user directories from usernames given by an IdP.
 * The UsernameTransformAction enum lists the transformations that may be tried to produce a username known to the
 * host application.
 */
@Component
public class UserLookupService implements DebugInfo {
  /**
   * Directory attribute read by getDirectoriesAllowingTraditionalLogin; a directory counts only
   * when the value is exactly the string "true".
   */
  @SuppressWarnings("WeakerAccess")
  public static final String KSSO_TRADITIONAL_LOGIN_ALLOWED = "ksso.traditional.login.allowed";

  // Directory attribute allowing basic auth login.
  public static final String KSSO_BASIC_AUTH_ALLOWED = "ksso.basic.auth.allowed";

  /**
   * Directory attribute read by getDirectoriesAllowingKerberosLogin; only the exact value "true"
   * enables it, so "TRUE" or a missing value leave the directory out.
   */
  public static final String KSSO_KERBEROS_LOGIN_ALLOWED = "ksso.kerberos.login.allowed";

  private static final Logger log = LoggerFactory.getLogger(UserLookupService.class);

  private final UserManager userManager;
  private final KerbConfManager kerbConfManager;
  private final IdpConfManager idpConfManager;
  private final AtlDirectoryManager directoryManager;

  /**
   * How many times each UsernameTransformAction produced a match among the most recent registered
   * matches (at most 100, see registerUta). sortAndFilterUTAs orders candidates by it and also
   * adds zero entries for actions it has seen that never matched. The map is shared by all threads
   * calling this component, hence the concurrent map.
   */
  private final Map<UsernameTransformAction, Integer> utaWeights = new ConcurrentHashMap<>();

  /**
   * FIFO of the actions counted in utaIndexLog's partner map utaWeights, oldest at the head; its
   * length bounds how many matches the weights reflect.
   */
  private final Queue<UsernameTransformAction> utaIndexLog = new ConcurrentLinkedDeque<>();

  private final KerberosUserLookupFromFileCache kerberosUserLookupFromFileCache;

  /**
   * Obtained once at construction; all Crowd service, directory manager and group calls in this
   * class go through this instance.
   */
  private final HostApp hostApp;

  /**
   * Remembers whether a GenericLDAP directory turned out to be Active Directory, keyed by
   * directory id plus last-updated time, so that editing the directory forces a fresh probe.
   */
  private final Map<String, Boolean> activeDirectoryCache = new ConcurrentHashMap<>();

  /**
   * Holds the basic-auth and traditional-login directory lists under fixed string keys; entries
   * expire one minute after being loaded, or earlier through invalidateDirectoriesCache.
   */
  private final Cache<String, Object> oneMinuteCache;

  private final ScimConfManager scimConfManager;

  @Inject
  public UserLookupService(@ComponentImport UserManager userManager, KerbConfManager kerbConfManager,
                           HostAppFactory hostAppFactory, AtlDirectoryManager directoryManager,
                           IdpConfManager idpConfManager,
                           KerberosUserLookupFromFileCache kerberosUserLookupFromFileCache,
                           ScimConfManager scimConfManager, DebugInfoWriter debugInfoWriter) {
    this.userManager = userManager;
    this.kerbConfManager = kerbConfManager;
    this.directoryManager = directoryManager;
    this.hostApp = hostAppFactory.getInstance();
    this.idpConfManager = idpConfManager;
    this.oneMinuteCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
    this.kerberosUserLookupFromFileCache = kerberosUserLookupFromFileCache;
    this.scimConfManager = scimConfManager;
    // Hands this instance to the debug writer so asJson can be included in debug output; it is the
    // last constructor step, after every field is assigned.
    debugInfoWriter.setUserLookupService(this);
  }

  /**
   * Records that transformAction produced a match: its weight goes up by one and it is appended to
   * utaIndexLog. Once the log holds more than 100 entries, the oldest entry is dropped and its
   * weight decremented, so the weights count only the latest 100 matches. Example: after 101
   * registrations, the action of the first one loses one count and the log is back to 100 entries.
   */
  private synchronized void registerUta(UsernameTransformAction transformAction) {
    final int MAX_LOG_SIZE = 100;

    Integer weight = getUtaWeights().get(transformAction);
    if (weight == null) {
      getUtaWeights().put(transformAction, 1);
    } else {
      getUtaWeights().put(transformAction, weight + 1);
    }
    utaIndexLog.add(transformAction);

    if (utaIndexLog.size() <= MAX_LOG_SIZE) {
      return;
    }

    // Evicts the oldest hit and takes one count back from its action; that action is already
    // present in the map because it was counted when added.
    UsernameTransformAction removedUta = utaIndexLog.remove();
    getUtaWeights().put(removedUta, getUtaWeights().get(removedUta) - 1);
  }

  /**
   * Decides the order in which candidate actions are tried. With regex-only lookup configured and
   * a regex present, only REGEX survives, or nothing if there is no REGEX candidate. In
   * mapping-file mode, or before any match has been registered, the caller's iteration order is
   * kept. Otherwise candidates are ordered by descending weight and REGEX is moved to the front.
   */
  private Collection<UsernameTransformAction> sortAndFilterUTAs(Collection<UsernameTransformAction> unsortedUTAs,
                                                                boolean onlyRegexTransformationLookup) {
    if (onlyRegexTransformationLookup && kerbConfManager.isRegexLookupEnabled() &&
            !StringUtils.isBlank(kerbConfManager.getKerberosMultiRegex())) {
      if (unsortedUTAs.contains(UsernameTransformAction.REGEX)) {
        return Collections.singletonList(UsernameTransformAction.REGEX);
      } else {
        return Collections.emptyList();
      }
    } else if (kerbConfManager.isLookupUsernameFromMappingFile()) {
      return unsortedUTAs;
    } else if (getUtaWeights().isEmpty()) {
      return unsortedUTAs;
    } else {
      // Copy so the caller's collection is not reordered by the sort.
      List<UsernameTransformAction> utaList = new ArrayList<>(unsortedUTAs);

      // Actions that have never matched get weight 0 so the comparator never reads a null; this
      // writes into the shared weights map.
      utaList.forEach(uta -> getUtaWeights().putIfAbsent(uta, 0));

      // Descending by weight; List.sort is stable, so equal weights keep the input order. Example:
      // weights USERNAME=5 and REGEX=1 with input [USERNAME_LOWERCASE, USERNAME, REGEX] sort to
      // [USERNAME, REGEX, USERNAME_LOWERCASE], and the REGEX step below turns that into [REGEX,
      // USERNAME, USERNAME_LOWERCASE].
      utaList.sort((a, b) -> getUtaWeights().get(b).compareTo(getUtaWeights().get(a)));

      // Always put REGEX first, if present
      if (utaList.remove(UsernameTransformAction.REGEX)) {
        utaList.add(0, UsernameTransformAction.REGEX);
      }

      return utaList;
    }
  }

  /**
   * Returns the live map, not a copy; changes made through it affect the ordering used by every
   * lookup.
   */
  Map<UsernameTransformAction, Integer> getUtaWeights() {
    return utaWeights;
  }

  /**
   * Works on the map's keys and always returns a new ArrayList, which is what lets
   * lookupUserForKerberos cast the result to List.
   */
  public Collection<UsernameTransformAction> sortAndFilterUTAs(Map<UsernameTransformAction, String> lookupNames,
                                                               boolean onlyRegexTransformationLookup) {
    return new ArrayList<>(sortAndFilterUTAs(lookupNames.keySet(), onlyRegexTransformationLookup));
  }

  /*
  Look up userPrincipalName in directories, in order given by directories list, using lookup methods given by
  UsernameTransformActions.
  */
  public PrincipalEntry lookupUserForKerberos(String userPrincipalName, boolean addDefaultGroups) {
    // Collects the names refused by username collision hardening in any directory, lower-cased, so
    // the cross-directory fallback below cannot resolve them by another route.
    Set<String> refusedUsernames = new HashSet<>();
    // Iterate over directories
    for (Directory directory : getActiveUserDirectories()) {
      // Candidate names depend on the directory (Active Directory account names are added only for
      // matching AD directories), so they are rebuilt for each directory; the map always holds at
      // least the mapping-file entry.
      Map<UsernameTransformAction, String> lookupNames = findLookupNamesInDir(userPrincipalName, directory);

      // Sort UTAs by weight
      List<UsernameTransformAction> sortedUTAs = (List<UsernameTransformAction>) sortAndFilterUTAs(lookupNames,
              kerbConfManager.isOnlyRegexTransformationLookup());

      if (!lookupNames.isEmpty()) {
        // Iterate over possible ways of looking up username
        for (UsernameTransformAction uta : sortedUTAs) {
          // Every candidate is looked up by username, so this goes through findUserByName in this
          // one directory only.
          PrincipalEntry principalEntry = resolveUserInDirectory(directory, lookupNames.get(uta), addDefaultGroups);
          // Runs before the state check, so the group mapping is applied to any entry carrying a
          // principal, including inactive ones that do not end the loop.
          addToGroupIfHasRequiredGroup(principalEntry);

          // Any state other than NOT_FOUND or INACTIVE ends the search and credits the action that
          // produced it; an inactive match lets later candidates and directories still be tried.
          if (principalEntry.getUserState() != PrincipalEntry.UserState.NOT_FOUND &&
                  principalEntry.getUserState() != PrincipalEntry.UserState.INACTIVE) {
            registerUta(uta);
            return principalEntry;
          }
          // Only entries flagged as refused for username collision add a name to the set.
          addRefusedUsername(principalEntry, refusedUsernames);
        }
      }
    }
    // Nothing found in the directories; fall back to the account names derived from the principal name.
    Map<UsernameTransformAction, String> fallbackNames = getAccountNamesForLookup(userPrincipalName);
    // The fallback ignores directory boundaries and asks the Crowd service for each variant; if
    // nothing resolves, a refusal collected above is reported instead of NOT_FOUND.
    return resolveUserExcept(fallbackNames, refusedUsernames);
  }

  /**
   * Lower-cases with Locale.ROOT, the same way resolveUser does before its membership check, so
   * differently cased spellings of a refused name still match.
   */
  private static void addRefusedUsername(PrincipalEntry entry, Set<String> refusedUsernames) {
    if (entry.isRefusedForUsernameCollision()) {
      refusedUsernames.add(entry.getRefusedUsername().toLowerCase(Locale.ROOT));
    }
  }

  private PrincipalEntry resolveUserExcept(
          Map<UsernameTransformAction, String> lookupNames, Set<String> refusedUsernames) {
    PrincipalEntry principalEntry = resolveUser(lookupNames, refusedUsernames);
    // A NOT_FOUND result becomes a collision refusal when any directory refused a name, so the
    // caller learns why the login failed. The set is a HashSet, so with several refused names the
    // one reported is whichever the iterator yields first.
    if (principalEntry.getUserState() == PrincipalEntry.UserState.NOT_FOUND && !refusedUsernames.isEmpty()) {
      return PrincipalEntry.refusedForUsernameCollision(refusedUsernames.iterator().next());
    }
    return principalEntry;
  }

  private void addToGroupIfHasRequiredGroup(PrincipalEntry principalEntry) {
    // Does nothing unless a principal was resolved and a group-add mapping is configured.
    if (principalEntry.getPrincipal().isPresent() && kerbConfManager.getGroupAddMapping() != null) {
      // Add user to group if mapping is specified and the user is a member of the required group
      // (or no required group is given).
      if (!kerbConfManager.getGroupAddMapping().isEmpty()) {
        // Each mapping element is cast to JSONObject and read through the keys requiredGroup and
        // addedGroup. A blank requiredGroup adds the user to addedGroup unconditionally. getString
        // throws when requiredGroup is missing, as org.json does for absent keys.
        kerbConfManager.getGroupAddMapping().forEach(o -> {
          JSONObject groupMapping = (JSONObject) o;
          if (StringUtils.isBlank(groupMapping.getString("requiredGroup")) ||
                  hostApp.getCrowdService().isUserMemberOfGroup(
                          principalEntry.getPrincipal().get().getName(), groupMapping.getString("requiredGroup"))
          ) {
            log.debug("Adding user to group {} because they are a member of group {}", groupMapping.get("addedGroup"),
                    groupMapping.get("requiredGroup"));
            hostApp.addToGroupOnLogin(principalEntry.getPrincipal().get(), (String) groupMapping.get("addedGroup"));
          }
        });
      }
    }
  }

  /**
   * Looks the name up across all directories through the Crowd service. A null username gives an
   * empty Option. If getUser yields null, Option.map still wraps it, so user.isActive() throws
   * inside mapTry. That failure and a UserResolutionException from userManager.resolve both
   * collapse to the NOT_FOUND entry, but only the latter is logged.
   */
  @NotNull
  public PrincipalEntry resolveUser(String username) {
    return Option.of(username)
      // Look up the user in the host application
      .map(hostApp.getCrowdService()::getUser)
      .toTry()
      .mapTry(user -> new PrincipalEntry(userManager.resolve(username),
          user.isActive() ? PrincipalEntry.UserState.FOUND : PrincipalEntry.UserState.INACTIVE))
      .onFailure(UserResolutionException.class, e -> log.debug("User not found: {}", username))
      .toOption()
      .onEmpty(() -> log.debug("No users resolved for username " + username))
      .getOrElse(new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND));
  }

  /**
   * Tries each candidate name in weighted order against all directories at once and credits the
   * first action that yields a user, active or inactive. Names in refusedUsernames are skipped, so
   * a name refused in one directory cannot be accepted here instead.
   */
  @NotNull
  private PrincipalEntry resolveUser(Map<UsernameTransformAction, String> lookupNames, Set<String> refusedUsernames) {
    CrowdService crowdService = hostApp.getCrowdService();
    List<UsernameTransformAction> sortedUTAs = new ArrayList<>(sortAndFilterUTAs(lookupNames.keySet(),
            kerbConfManager.isOnlyRegexTransformationLookup()));
    for (UsernameTransformAction uta : sortedUTAs) {
      String username = lookupNames.get(uta);
      User user = null;
      // Null candidate names are never passed to getUser; they just leave user null.
      if (username != null) {
        user = crowdService.getUser(username);
      }

      // Usernames refused by Username collision hardening are skipped
      if (user != null && !refusedUsernames.isEmpty() && refusedUsernames.contains(user.getName().toLowerCase(Locale.ROOT))) {
        log.debug("Skipping {}: refused by Username collision hardening", user.getName());
        continue;
      }
      if (user != null) {
        log.debug("Resolved user {}", username);
        registerUta(uta);
        // Unlike the per-directory loop in lookupUserForKerberos, an inactive match ends the
        // fallback and is returned with state INACTIVE.
        PrincipalEntry.UserState state = user.isActive() ?
          PrincipalEntry.UserState.FOUND : PrincipalEntry.UserState.INACTIVE;
        return new PrincipalEntry(userManager.resolve(username), state);
      }
    }

    log.debug("No users resolved");
    return new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
  }

  /**
   * Overload that looks the name up by username.
   */
  public PrincipalEntry resolveUserInDirectory(Directory directory, String username, boolean addDefaultGroups) {
    return resolveUserInDirectory(directory, username, addDefaultGroups,
            IdpConfiguration.UserLookupAttribute.USERNAME);
  }

  /**
   * @param directory           The user's directory
   * @param incomingUsername    The incoming username from IdP Response NameID
   * @param addDefaultGroups    Add user to default groups (group specified in JSON configuration)
   * @param userLookupAttribute Which attribute should be used for username lookup
   */
  public PrincipalEntry resolveUserInDirectory(Directory directory,
                                               String incomingUsername,
                                               boolean addDefaultGroups,
                                               IdpConfiguration.UserLookupAttribute userLookupAttribute) {
    // Records the latency of the whole lookup, including delegated-user creation on a miss; the
    // finally block closes the timer on every exit path.
    Summary.Timer timer = KSSOPluginMetrics.resolveUserInDirectoryLatency.startTimer();
    try {
      com.atlassian.crowd.model.user.User user = null;
      // LDAP-backed directories (CONNECTOR, DELEGATING) are always searched by name, whatever
      // attribute was requested; searchUserAccount may map an attribute value to a name for them
      // beforehand.
      if (userLookupAttribute == IdpConfiguration.UserLookupAttribute.USERNAME
              || directory.getType() == DirectoryType.CONNECTOR || directory.getType() == DirectoryType.DELEGATING) {
        // findUserByName runs inside the scope returned by withCrowdClassLoader;
        // try-with-resources closes it even when the call throws UserNotFoundException.
        try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
          user = hostApp.getDirectoryManager().findUserByName(directory.getId(), incomingUsername);
        }
      } else {
        // Lookup by mail or SCIM IdP externalId is only done in non-LDAP directories
        if (userLookupAttribute == IdpConfiguration.UserLookupAttribute.MAIL) {
          user = getFromMail(directory, incomingUsername, user);
        } else if (userLookupAttribute == IdpConfiguration.UserLookupAttribute.SCIM_IdP_externalId) {
          user = getUserFromScimExternalId(directory, incomingUsername, user);
        }
      }
      if (user == null) {
        log.debug("User not found in directory {} looking up using {}", directory.getName(), userLookupAttribute);
        return new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
      }
      log.debug(String.format(
              "Found user.name '%s', user.firstname: '%s', user.lastname: '%s' in directory '%s' from username searched '%s'",
              user.getName(), user.getFirstName(), user.getLastName(), directory.getName(), incomingUsername));
      // With collision hardening on, a user found here is refused rather than logged in when the
      // application resolves the name to a user in another directory.
      if (!isEffectiveUserInDirectory(directory, user.getName())) {
        return notFoundOrRefused(user.getName());
      }
      // Directory-specific syncing runs before the active check, so it also happens for inactive
      // users, and before userManager.resolve is called.
      doUserRelatedChanges(directory, user);
      if (user.isActive()) {
        log.debug("Calling userManager.resolve for user {}", user.getName());
        PrincipalEntry principalEntry = new PrincipalEntry(userManager.resolve(user.getName()),
                PrincipalEntry.UserState.FOUND);
        // user.getName() is the username from the directory (can differ from incomingUsername).

        setDefaultGroups(directory, addDefaultGroups, principalEntry, user);
        return principalEntry;
      } else {
        log.debug("Creating PrincipalEntry using userManager.resolve for user {}", user.getName());
        return new PrincipalEntry(userManager.resolve(user.getName()), PrincipalEntry.UserState.INACTIVE);
      }
    } catch (UserNotFoundException unf) {
      // Try to create delegated user
      PrincipalEntry principalEntry = handleUserNotFound(directory, incomingUsername, unf);
      // A null from handleUserNotFound falls through to the NOT_FOUND return after the try block.
      if (principalEntry != null) return principalEntry;
    } catch (DirectoryNotFoundException | OperationFailedException e) {
      log.error("Unable to find user", e);
      return new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
    } catch (InactiveAccountException e) {
      // Built from the incoming name because no directory user object is available when the
      // directory reports the account inactive.
      return new PrincipalEntry(userManager.resolve(incomingUsername), PrincipalEntry.UserState.INACTIVE);
    } finally {
      timer.close();
    }
    return new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
  }

  /**
   * Chooses how a hardening refusal is reported: if the name resolves to some user in the
   * application, the result is a collision refusal carrying that name; otherwise it is plain
   * NOT_FOUND.
   */
  private PrincipalEntry notFoundOrRefused(String username) {
    return hostApp.getCrowdService().getUser(username) != null
            ? PrincipalEntry.refusedForUsernameCollision(username)
            : new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
  }

  /**
   * Tells whether a directory that ranks before this one in the active directory order already
   * holds username. The loop walks that order and whichever of the two directories appears first
   * decides. Example: with order [A, B], an existing user in A and target B gives true at A; an
   * existing user in C, which comes after B, gives false at B. Returns false when hardening is
   * off, when the name is unknown, or when the user already lives in this directory.
   */
  private boolean isHeldInHigherPriorityDirectory(Directory directory, String username) {
    if (!kerbConfManager.isUsernameCollisionHardeningEnabled()) {
      return false;
    }
    User existingUser = hostApp.getCrowdService().getUser(username);
    if (existingUser != null && !Objects.equals(existingUser.getDirectoryId(), directory.getId())) {
      for (Directory activeDirectory : getActiveUserDirectories()) {
        if (Objects.equals(activeDirectory.getId(), existingUser.getDirectoryId())) {
          return true;
        }
        if (Objects.equals(activeDirectory.getId(), directory.getId())) {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Returns true when hardening is off. Otherwise it returns true only when the application
   * resolves username to a user in this very directory, so a lower-priority directory cannot claim
   * a name held higher up. It also refuses when the name resolves to nobody or the directory has
   * no id.
   */
  private boolean isEffectiveUserInDirectory(Directory directory, String username) {
    if (!kerbConfManager.isUsernameCollisionHardeningEnabled()) {
      return true;
    }
    User effectiveUser = hostApp.getCrowdService().getUser(username);
    if (effectiveUser == null || directory.getId() == null
            || directory.getId() != effectiveUser.getDirectoryId()) {
      log.warn("Refusing to resolve user '{}' found in directory '{}' (id {}): {}",
              username,
              directory.getName(),
              directory.getId(),
              effectiveUser == null
                      ? "the username does not resolve to any user in the application"
                      : "the username resolves to a user in another directory (id " +
                      effectiveUser.getDirectoryId() + ") with higher priority than where the username was found. " +
                      "The authentication was rejected to avoid potential username collision attacks. " +
                      "If you wish to allow it, turn off Username collision hardening under Security on the Common " +
                      "tab in Obredor SSO.");
      return false;
    }
    return true;
  }

  /**
   * Runs on UserNotFoundException. Only delegating directories that are not a JIT target and have
   * auto-create enabled try to create the user. The collision check comes before creation, so no
   * account is created for a refused name. After creation the user is checked again and resolved,
   * and any failure returns null, which the caller treats as NOT_FOUND.
   */
  @Nullable
  private PrincipalEntry handleUserNotFound(Directory directory, String incomingUsername, UserNotFoundException unf) {
    log.debug("User not found in this directory: {}", unf.getMessage());
    if (directory.getType() == DirectoryType.DELEGATING && !isJITDirectory(directory.getId())) {
      // A missing attribute parses as false, so auto-creation stays off unless the value is
      // "true", ignoring case.
      boolean createUser = Boolean.parseBoolean(
              directory.getAttributes().get("crowd.delegated.directory.auto.create.user"));
      if (createUser && isHeldInHigherPriorityDirectory(directory, incomingUsername)) {
        log.warn("Not creating user '{}' in directory '{}': the username belongs to a user in a directory with " +
                        "higher priority, and Username collision hardening refuses the login",
                incomingUsername, directory.getName());
        return PrincipalEntry.refusedForUsernameCollision(incomingUsername);
      }
      if (createUser && hostApp.createDelegatedUser(directory, incomingUsername)) {
        // Delegated user was created in the directory, resolve the user again
        if (!isEffectiveUserInDirectory(directory, incomingUsername)) {
          return null;
        }
        try {
          // An IllegalStateException from userManager.resolve is caught and reported as not found
          // instead of propagating.
          return new PrincipalEntry(userManager.resolve(incomingUsername), PrincipalEntry.UserState.FOUND);
        } catch (IllegalStateException e) {
          log.debug("Could not find user: {} in delegated directory: {}.", incomingUsername, directory.getName());
          return null;
        }
      }
      log.debug("Could not find user: {} in directory: {}.", incomingUsername,
              directory.getName());
    } else { // Not a delegating directory, or a JIT directory
      log.debug("Could not find user: {} in user directory: {}.", incomingUsername,
              directory.getName());
    }
    return null;
  }

  /**
   * Adds the user to the directory's default groups only when the caller asked for it, a principal
   * was resolved, and the directory attribute ksso.default.groups.enabled is exactly "true".
   */
  private void setDefaultGroups(Directory directory, boolean addDefaultGroups, PrincipalEntry principalEntry,
                                com.atlassian.crowd.model.user.User user) {
    if (addDefaultGroups && principalEntry.getPrincipal().isPresent() &&
            "true".equals(directory.getAttributes().get("ksso.default.groups.enabled"))) {
      log.debug("Calling setDefaultGroups for user {}", user.getName());
      hostApp.setDefaultGroups(principalEntry.getPrincipal().get(), directory);
    }
  }

  /**
   * Lets the host application refresh the user from its source before login. CROWD and CONNECTOR
   * directories get an optional remote update that is told whether the user was created within the
   * last minute, and CROWD directories also get group syncing. Delegating non-JIT directories get
   * their own update, and delegating JIT directories get nothing here.
   */
  private void doUserRelatedChanges(Directory directory, com.atlassian.crowd.model.user.User user)
          throws OperationFailedException, UserNotFoundException, InactiveAccountException {
    if (directory.getType() == DirectoryType.CROWD || directory.getType() == DirectoryType.CONNECTOR) {
      log.debug("Calling optionallyUpdateUserFromRemoteDirectory for user {}", user.getName());
      hostApp.optionallyUpdateUserFromRemoteDirectory(user.getName(), directory, isNewlyCreatedUser(user));

      if (directory.getType() == DirectoryType.CROWD) {
        log.debug("Calling optionallyAddCrowdGroups for user {}", user.getName());
        hostApp.optionallyAddCrowdGroups(user);
      }
    } else if (directory.getType() == DirectoryType.DELEGATING && !isJITDirectory(directory.getId())) {
      log.debug("Calling optionallyUpdateDelegatedUser for user {}", user.getName());
      hostApp.optionallyUpdateDelegatedUser(directory, user);
    }
  }

  /**
   * Returns the single active user whose email exactly equals incomingUsername; otherwise it
   * returns the passed-in user unchanged, which is null from the caller. Two or more matches
   * refuse the login rather than pick one. The search asks for at most two results, which is
   * enough to tell a unique match from a non-unique one.
   */
  private com.atlassian.crowd.model.user.User getFromMail(Directory directory, String incomingUsername,
                                                          com.atlassian.crowd.model.user.User user)
          throws DirectoryNotFoundException, OperationFailedException {
    List<com.atlassian.crowd.model.user.User> usersSearched = findActiveUsersByEmailInDirectory(directory,
            incomingUsername);
    if (usersSearched.size() == 1) {
      user = usersSearched.get(0);
    } else if (usersSearched.isEmpty()) {
      log.debug("User lookup using email {} not found in directory {}", incomingUsername, directory.getName());
    } else {
      log.error("User lookup using email {} found {} users in directory {}. " +
              "Will not log in the user since this email is not unique.",
              incomingUsername, usersSearched.size(), directory.getName());
    }
    return user;
  }

  /**
   * Scans every SCIM tenant and, for each tenant bound to this directory's id, asks its SCIM
   * server for the user with that IdP externalId. A later matching tenant overwrites an earlier
   * hit. Lookup errors, including a ClassCastException when the returned user is not a Crowd model
   * User, are logged per tenant and the scan continues.
   */
  private com.atlassian.crowd.model.user.User getUserFromScimExternalId(Directory directory, String externalId,
                                                                        com.atlassian.crowd.model.user.User userFound) {
    io.vavr.collection.Map<String, Directory> directories = scimConfManager.findScimDirectories();
    Iterator<String> iterator = directories.keySet().iterator();
    while (iterator.hasNext()) {
      String tenantId = iterator.next();
      if (directory.getId().equals(directories.get(tenantId).get().getId())) {
        try {
          ScimServerSpi scimServerSpi = scimConfManager.getScimServerSpi(tenantId).get();
          User user = scimServerSpi.lookupExistingUserFromIdpExternalId(externalId, directory.getId());
          if (user != null) {
            userFound = (com.atlassian.crowd.model.user.User) user;
            log.debug("Found user {} in directory tenantId {} directoryId {} using SCIM IdP externalId {}",
                    userFound.getName(), tenantId, directory.getId(), externalId);
          }
        } catch (Exception e) {
          log.error("Error looking up user by SCIM IdP externalId {} in directory {}",
                  externalId, tenantId, e);
        }
      }
    }
    return userFound;
  }

  private List<com.atlassian.crowd.model.user.User> findActiveUsersByEmailInDirectory(Directory directory,
                                                                                      String email)
          throws DirectoryNotFoundException, OperationFailedException {

    // Both terms must hold, an exact email match and the active flag set to true, so inactive
    // accounts sharing the email do not count toward uniqueness.
    SearchRestriction restriction = new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND,
            new TermRestriction(UserTermKeys.EMAIL, MatchMode.EXACTLY_MATCHES, email),
            new TermRestriction(UserTermKeys.ACTIVE, MatchMode.EXACTLY_MATCHES, true));

    try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
      // Start index 0 and at most 2 results.
      return hostApp.getDirectoryManager().searchUsers(directory.getId(),
              new UserQuery<>(com.atlassian.crowd.model.user.User.class, restriction, 0, 2));
    }
  }

  /**
   * Search for the specified username in all user directories
   *
   * @return First user found in the list of directories
   */
  public PrincipalEntry resolveUserInDirectories(String username, boolean addDefaultGroups) {
    // Same directory walk as lookupUserForKerberos but with one name and no transformations; here
    // any state other than NOT_FOUND, including INACTIVE, is returned at once.
    Set<String> refusedUsernames = new HashSet<>();
    for (Directory directory : getActiveUserDirectories()) {
      PrincipalEntry principalEntry = resolveUserInDirectory(directory, username, addDefaultGroups);
      if (principalEntry.getUserState() != PrincipalEntry.UserState.NOT_FOUND) {
        return principalEntry;
      }
      addRefusedUsername(principalEntry, refusedUsernames);
    }
    // The fallback derives case and suffix variants of the name and tries them across all
    // directories, still skipping refused names.
    Map<UsernameTransformAction, String> fallbackNames = getAccountNamesForLookup(username);
    log.debug("Looking up fallback users: {}", fallbackNames);
    return resolveUserExcept(fallbackNames, refusedUsernames);
  }

  /**
   * Decides the newly-created flag passed to optionallyUpdateUserFromRemoteDirectory. Example: a
   * TimestampedUser created 30 seconds ago counts as new, and one created two minutes ago does
   * not.
   */
  private boolean isNewlyCreatedUser(com.atlassian.crowd.model.user.User user) {
    // Without a TimestampedUser the creation time is unknown, so the user is treated as newly created.
    boolean newlyCreatedUser = true;
    if (user instanceof TimestampedUser) {
      TimestampedUser tUser = (TimestampedUser) user;
      Instant creationInstant = tUser.getCreatedDate().toInstant();
      if (creationInstant.isBefore(Instant.now().minusSeconds(60))) {
        // Created more than a minute ago
        newlyCreatedUser = false;
      }
    } else {
      log.debug("User {} not instance of TimestampedUser ({}); cannot determine if newly created", user.getName(),
              user.getClass());
    }
    return newlyCreatedUser;
  }

  /**
   * Uses the configured regex JSON and additional suffix.
   */
  public Map<UsernameTransformAction, String> findLookupNamesInDir(String userPrincipalName, Directory directory) {
    return findLookupNamesInDir(userPrincipalName, directory, kerbConfManager.getKerberosMultiRegex(),
            kerbConfManager.getAdditionalUserSuffix());
  }

  /**
   * Builds candidate names in insertion order: the mapping-file entry comes first (the file's
   * name, or the whole principal name when there is none), then REGEX when regex lookup is on,
   * then either Active Directory account names or the generic variants.
   */
  public Map<UsernameTransformAction, String> findLookupNamesInDir(String userPrincipalName, Directory directory,
                                                                   String kerberosMultiRegex,
                                                                   String additionalUserSuffix) {
    Map<UsernameTransformAction, String> lookupNames = new LinkedHashMap<>();
    String transformedPrincipalName = null;
    if (kerbConfManager.isRegexLookupEnabled() && StringUtils.isNotBlank(kerberosMultiRegex)) {
      // When no rule matches, REGEX falls back to the untransformed principal name, so the entry
      // is present whenever regex lookup is enabled and a regex is configured.
      transformedPrincipalName = UserMappingUtils.transformUsername(userPrincipalName,
              CheckTransformationHelper.getRegexTuplesFromJsonArray(new JSONArray(kerberosMultiRegex)))
              .orElse(userPrincipalName);
    }

    String usernameFromFile = lookupKerberosUsernameFromFile(userPrincipalName);

    if (StringUtils.isNotBlank(usernameFromFile)) {
      lookupNames.put(UsernameTransformAction.USERNAME_FROM_MAPPING_FILE, usernameFromFile);
    } else {
      lookupNames.put(UsernameTransformAction.USERNAME_FROM_MAPPING_FILE, userPrincipalName);
    }

    if (StringUtils.isNotBlank(transformedPrincipalName)) {
      lookupNames.put(UsernameTransformAction.REGEX, transformedPrincipalName);
    }
    if (isMicrosoftActiveDirectory(directory)) {
      // Only add the Active Directory account names if the principal's realm matches the directory.
      if (isUpnRealmMatchesDirectory(userPrincipalName, directory)) {
        Map<UsernameTransformAction, String> msUsernames = getActiveDirectoryAccountNamesForLookup(userPrincipalName,
                directory);
        lookupNames.putAll(msUsernames);
        log.debug("Adding search accounts names for microsoft active directory {}", directory.getName());
      }
    } else {
      lookupNames = fallBackAccountNamesForLookup(userPrincipalName, directory, additionalUserSuffix, lookupNames);
    }
    return lookupNames;
  }

  /**
   * Returns null when mapping-file lookup is disabled; callers treat null or blank as no mapping.
   */
  private String lookupKerberosUsernameFromFile(String userPrincipalName) {
    if (kerbConfManager.isLookupUsernameFromMappingFile()) {
      return kerberosUserLookupFromFileCache.lookupUsername(userPrincipalName);
    }
    return null;
  }

  /**
   * Adds the generic variants to lookupNames in place and returns that same map.
   */
  @NotNull
  private Map<UsernameTransformAction, String> fallBackAccountNamesForLookup(String userPrincipalName,
                                                                             Directory directory,
                                                                             String additionalUserSuffix, Map<UsernameTransformAction, String> lookupNames) {
    Map<UsernameTransformAction, String> usernames =
            getAccountNamesForLookup(userPrincipalName, additionalUserSuffix);
    lookupNames.putAll(usernames);
    log.debug("getAccountNamesForLookup was called for directory {}", directory.getName());
    return lookupNames;
  }

  private Map<UsernameTransformAction, String> getActiveDirectoryAccountNamesForLookup(String userPrincipalName,
                                                                                      Directory directory) {
    Map<UsernameTransformAction, String> msLookupNames = new LinkedHashMap<>();
    if (StringUtils.isNotBlank(userPrincipalName)) {
      String userPart = userPrincipalName.substring(0, userPrincipalName.lastIndexOf("@"));
      if (userPart.contains("@")) {
        String username = new UserNameLookup(directory.getAttributes(), hostApp,
                kerbConfManager).lookupUserNameFromUserPrincipalName(userPart);
        if (StringUtils.isNotBlank(username)) {
          msLookupNames.put(UsernameTransformAction.USER_PRINCIPAL_NAME, username);
        }
      } else if (isNonStandardUsernameDirectory(directory)) {
        String nonSamAccountName = new UserNameLookup(directory.getAttributes(), hostApp,
                kerbConfManager).lookupUserNameFromSamAccountNameAtRealm(userPrincipalName);
        log.debug(String.format("Looked up username '%s' from AD user directory '%s' using sAMAccountName '%s'",
                nonSamAccountName, directory.getName(), userPart));
        if (StringUtils.isNotBlank(nonSamAccountName)) {
          msLookupNames.put(UsernameTransformAction.NON_STANDARD_NAME_ATTRIBUTE, nonSamAccountName);
        }

      } else {
        // Cut at the first "@"; in this branch the user part has no "@", so this equals userPart.
        msLookupNames.put(UsernameTransformAction.SAM_ACCOUNT_NAME,
                userPrincipalName.substring(0, userPrincipalName.indexOf("@")));
      }
    }
    return msLookupNames;
  }

  /**
   * Returns true if the realm of the Kerberos userPrincipalName matches the base DN or the user search base of the
   * directory, so that Active Directory account names are only looked up in matching directories.
   */
  static boolean isUpnRealmMatchesDirectory(String userPrincipalName, Directory directory) {
    // Example: ldap.basedn "dc=example,dc=com" with ldap.user.dn "ou=users" gives the search base
    // "ou=users,dc=example,dc=com". Both normalize to "EXAMPLE.COM", so the realms "EXAMPLE.COM"
    // and "SUB.EXAMPLE.COM" match. A directory without a base DN never matches.
    Map<String, String> attributes = directory.getAttributes();
    String baseDn = attributes.get("ldap.basedn");
    String userDn = attributes.get("ldap.user.dn");
    if (StringUtils.isBlank(baseDn)) {
      return false;
    }
    // ldap.user.dn is relative to the base DN
    String searchBase = StringUtils.isNotBlank(userDn) ? (userDn + "," + baseDn) : baseDn;
    String logDetails = String.format("Performing isUpnRealmMatchesDirectory basedn: '%s', userDn '%s', " +
                    "searchBase: '%s' and userPrincipalName: '%s'",
            baseDn, userDn, searchBase, userPrincipalName);
    SanitizedLogStatement.of(logDetails)
            .andThenLog(log::debug);

    // The realm is the text after the last "@"; without an "@", lastIndexOf gives -1 and the whole
    // name is used.
    String realm = userPrincipalName.substring(userPrincipalName.lastIndexOf("@") + 1);
    return isRealmMatchesLdapName(realm, baseDn, searchBase);
  }

  /**
   * Two tests, both ignoring case: the normalized search base ends with the realm, or the realm
   * ends with the normalized base DN, as a subdomain does. A DN that cannot be parsed yields false
   * rather than an exception.
   */
  static boolean isRealmMatchesLdapName(String realm, String baseDn, String searchBase) {
    try {
      String normalizedBaseDn = toNormalizedDomainName(new LdapName(baseDn));
      String normalizedSearchBase = toNormalizedDomainName(new LdapName(searchBase));
      // The realm matches if the search base ends with it, or if it is the base DN or one of its subdomains.
      return StringUtils.endsWithIgnoreCase(normalizedSearchBase, realm) ||
              StringUtils.endsWithIgnoreCase(realm, normalizedBaseDn);
    } catch (InvalidNameException e) {
      log.debug("Invalid searchBase {} and baseDn {}. Will be unable to determine match for realm {}",
              searchBase, baseDn, realm);
      return false;
    }
  }

  /**
   * Keeps only dc components and joins them into a dotted, upper-case domain. LdapName.getRdns
   * lists the rightmost component first, so the reduce prepends each value: "dc=example,dc=com"
   * yields [com, example], giving "COM" and then "EXAMPLE.COM". Other components such as ou are
   * dropped.
   */
  private static String toNormalizedDomainName(LdapName ldapName) {
    return ldapName.getRdns()
            .stream()
            .filter(rdn -> StringUtils.equalsIgnoreCase("dc", rdn.getType()))
            .map(rdn -> (String) rdn.getValue())
            .map(StringUtils::upperCase)
            .reduce("", (domain, component) -> StringUtils.isBlank(domain) ? component : component + "." + domain);
  }

  Map<UsernameTransformAction, String> getAccountNamesForLookup(
          String maybeUserPrincipalName, String additionalUserSuffix) {
    Map<UsernameTransformAction, String> usernames = new HashMap<>();
    Option.of(maybeUserPrincipalName)
            .filter(StringUtils::isNotBlank)
            .peek(userPrincipalName -> {
              String username = StringUtils.substringBefore(userPrincipalName, "@");
              usernames.put(UsernameTransformAction.USERNAME, username);
              String usernameFromFile = lookupKerberosUsernameFromFile(userPrincipalName);
              usernames.put(UsernameTransformAction.USERNAME_FROM_MAPPING_FILE,
                      usernameFromFile != null ? usernameFromFile : username);
              // toLowerCase and toUpperCase without a locale argument use the JVM default locale.
              usernames.put(UsernameTransformAction.USERNAME_LOWERCASE, username.toLowerCase());
              usernames.put(UsernameTransformAction.USERNAME_UPPERCASE, username.toUpperCase());
              usernames.put(UsernameTransformAction.USER_PRINCIPAL_NAME, userPrincipalName);
              usernames.put(UsernameTransformAction.USER_PRINCIPAL_NAME_LOWERCASE, userPrincipalName.toLowerCase());
              usernames.put(UsernameTransformAction.USER_PRINCIPAL_NAME_UPPERCASE, userPrincipalName.toUpperCase());
              // A null suffix leaves out all three suffix variants.
              if (additionalUserSuffix != null) {
                String additional = username + "@" + additionalUserSuffix;
                usernames.put(UsernameTransformAction.ADDITIONAL_SUFFIX, additional);
                usernames.put(UsernameTransformAction.ADDITIONAL_SUFFIX_LOWERCASE, additional.toLowerCase());
                usernames.put(UsernameTransformAction.ADDITIONAL_SUFFIX_UPPERCASE, additional.toUpperCase());
              }
            });
    return usernames;
  }

  public Map<UsernameTransformAction, String> getAccountNamesForLookup(String userPrincipalName) {
    // Same as the two-argument form, with the suffix taken from configuration.
    return getAccountNamesForLookup(userPrincipalName, kerbConfManager.getAdditionalUserSuffix());
  }


  /**
   * Get all directories for user authentication
   *
   * @return users directory list
   */
  public List<Directory> getActiveUserDirectories() {
    // Filters the directory service's list without reordering, so callers that stop at the first
    // match follow the order it returns. Nothing is cached: every call queries the directory
    // service.
    final List<Directory> dirs = new ArrayList<>();
    for (Directory directory : hostApp.getCrowdDirectoryService().findAllDirectories()) {
      if (directory.isActive()) {
        dirs.add(directory);
      }
    }

    return dirs;
  }

  /**
   * Get all directories allowing Kerberos login for user authentication
   *
   * @return users directory list
   */
  public List<Directory> getDirectoriesAllowingKerberosLogin() {
    // Recomputed on each call, unlike the basic-auth and traditional-login lists, which are
    // cached.
    final List<Directory> dirs = new ArrayList<>();
    for (Directory directory : getActiveUserDirectories()) {
      if ("true".equals(directory.getAttributes().get(KSSO_KERBEROS_LOGIN_ALLOWED))) {
        dirs.add(directory);
      }
    }
    return dirs;
  }

  /**
   * Get all directories allowing Traditional login for user authentication
   *
   * @return users directory list
   */
  private List<Directory> getDirectoriesAllowingTraditionalLogin() {
    final List<Directory> dirs = new ArrayList<>();
    for (Directory directory : getActiveUserDirectories()) {
      if ("true".equals(directory.getAttributes().get(KSSO_TRADITIONAL_LOGIN_ALLOWED))) {
        dirs.add(directory);
      }
    }
    return dirs;
  }

  /**
   * Get all directories allowing basic auth login for user authentication
   *
   * @return users directory list
   */
  private List<Directory> getDirectoriesAllowingBasicAuth() {
    final List<Directory> dirs = new ArrayList<>();
    for (Directory directory : getActiveUserDirectories()) {
      if ("true".equals(directory.getAttributes().get(KSSO_BASIC_AUTH_ALLOWED))) {
        dirs.add(directory);
      }
    }
    return dirs;
  }

  /**
   * Loads getDirectoriesAllowingBasicAuth at most once per minute. Guava wraps checked loader
   * exceptions in ExecutionException, which gives an empty list. Other failures, such as unchecked
   * ones, are logged and end in null, so callers must handle a null result.
   */
  public List<Directory> getCachedDirectoriesAllowingBasicAuth() {
    try {
      @SuppressWarnings("unchecked") List<Directory> dirs = (List<Directory>) oneMinuteCache.get
              ("getDirectoriesAllowingBasicAuth", this::getDirectoriesAllowingBasicAuth);
      return dirs;
    } catch (ExecutionException e) {
      return new ArrayList<>();
    } catch (Exception e) {
      log.debug("getCachedDirectoriesAllowingBasicAuth - failed to extract cache.");
    }
    return null;
  }

  /**
   * Same caching as the basic-auth list, under its own key, with the same empty-list and null
   * outcomes on failure.
   */
  public List<Directory> getCachedDirectoriesAllowingTraditionalLogin() {
    try {
      @SuppressWarnings("unchecked") List<Directory> dirs = (List<Directory>) oneMinuteCache.get
              ("getDirectoriesAllowingTraditionalLogin", this::getDirectoriesAllowingTraditionalLogin);
      return dirs;
    } catch (ExecutionException e) {
      return new ArrayList<>();
    } catch (Exception e) {
      log.debug("getCachedDirectoriesAllowingTraditionalLogin - failed to extract cache.");
    }
    return null;
  }

  /**
   * Drops both cached lists; call it after directory attributes change so login checks do not use
   * a list up to a minute old.
   */
  public void invalidateDirectoriesCache() {
    oneMinuteCache.invalidateAll();
  }

  /**
   * True only for AD directories whose username attribute is set to something other than
   * sAMAccountName (compared ignoring case); an unset attribute counts as standard.
   */
  private boolean isNonStandardUsernameDirectory(Directory directory) {
    String usernameAttribute = directory.getAttributes().get("ldap.user.username");
    return isMicrosoftActiveDirectory(directory)
            && usernameAttribute != null
            && !"sAMAccountName".equalsIgnoreCase(usernameAttribute);
  }

  /**
   * Only LDAP-backed directories can qualify. The MicrosoftActiveDirectory implementation is
   * accepted at once. GenericLDAP directories are probed through directoryManager and the answer
   * is cached per directory revision, and any other implementation is not AD. A NamingException
   * during the probe gives false without caching, so the next call probes again.
   */
  private boolean isMicrosoftActiveDirectory(Directory directory) {
    if (directory.getType() != DirectoryType.DELEGATING && directory.getType() != DirectoryType.CONNECTOR) {
      return false;
    }
    if (isDirectoryType(directory, "com.atlassian.crowd.directory.MicrosoftActiveDirectory")) {
      return true;
    }
    if (!isDirectoryType(directory, "com.atlassian.crowd.directory.GenericLDAP")) {
      return false;
    }
    String key = getAdCacheKey(directory);
    Boolean cached = activeDirectoryCache.get(key);
    if (Boolean.TRUE.equals(cached)) {
      return true;
    }
    if (Boolean.FALSE.equals(cached)) {
      return false;
    }
    try {
      boolean isAD = directoryManager.getDomainDirectory(directory).isActiveDirectory();
      activeDirectoryCache.put(key, isAD);
      return isAD;
    } catch (NamingException e) {
      return false;
    }
  }

  /**
   * @return Active user directories wrapped as {@code CrowdDirectoryWrapper}.
   */
  public List<CrowdDirectoryWrapper> getVelocityCompatibleActiveUserDirectories() {
    return getActiveUserDirectories().stream().map(CrowdDirectoryWrapper::new).collect(Collectors.toList());
  }

  /**
   * Matches the implementation class exactly, but also returns true for any directory whose
   * crowd.delegated.directory.type attribute names MicrosoftActiveDirectory, whatever type was
   * asked for; a null implementation class always gives false.
   */
  private boolean isDirectoryType(Directory directory, String type) {
    return directory.getImplementationClass() != null &&
            (type.equals(directory.getImplementationClass()) ||
                    (directory.getAttributes() != null
                            && "com.atlassian.crowd.directory.MicrosoftActiveDirectory"
                            .equals(directory.getAttributes().get("crowd.delegated.directory.type"))));
  }

  /**
   * Example: directory id 7 last updated at epoch millis 1000 gives "7-1000"; any update to the
   * directory changes the key.
   */
  private static String getAdCacheKey(Directory directory) {
    return directory.getId().toString() + "-" + directory.getUpdatedDate().getTime();
  }

  /**
   * CONNECTOR and DELEGATING are the types this class treats as LDAP-backed throughout.
   */
  public boolean isLdapDirectory(Directory directory) {
    return directory.getType() == DirectoryType.CONNECTOR || directory.getType() == DirectoryType.DELEGATING;
  }

  /**
   * Method to determine if there are any writable Crowd Directories.
   */
  public boolean hasWritableCrowdDirectory() {
    // Only active CROWD directories that allow UPDATE_GROUP count as writable.
    for (Directory directory : getActiveUserDirectories()) {
      if (directory.getType() == DirectoryType.CROWD &&
              directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasActiveLDAPDirectories() {
    // Stops at the first active directory of an LDAP-backed type.
    for (Directory directory : getActiveUserDirectories()) {
      if (isLdapDirectory(directory)) {
        return true;
      }
    }
    return false;
  }

  private boolean isJITDirectory(Long directoryId) {
    // A directory is a JIT directory only if some IdP names it as its JIT directory and that IdP
    // enables at least one of user creation, name update, email update or activation; a configured
    // JIT directory with all four policies off does not count.
    for (IdpConfiguration idpConfig : idpConfManager.getIdentityProviders()) {
      boolean isJITActive = idpConfig.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE ||
              idpConfig.getUserUpdateNamePolicy() == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME ||
              idpConfig.getUserUpdateEmailPolicy() == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL ||
              idpConfig.getUserActivatePolicy() == IdpConfiguration.UserActivatePolicy.ACTIVATE;
      if (idpConfig.getJitDirectory().isPresent() &&
              idpConfig.getJitDirectory().map(d -> d.equals(directoryId)).orElse(false) && isJITActive) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether the host application's permissions give the user access.
   *
   * @return true if the user has access, or if the host application doesn't check user access
   */
  public boolean hasUserAccess(final String username) {
    if (!hostApp.shouldCheckUserAccess()) {
      // The host application doesn't check user access
      return true;
    }

    // Once access checks apply, a null username is denied.
    if (username != null) {
      JiraHostApp.CanUseStatus canUseStatus = new JiraHostApp.CanUseStatus(username).invoke();
      // Access is granted with any role or with the global admin permission.
      return canUseStatus.hasAnyRole() || canUseStatus.hasGlobalAdminPermission();
    }
    return false;
  }

  /**
   * Checks whether the searchUsername exists in any JIRA directory.
   * Uses the configurable userNotFoundPolicy and userLookupAttribute to search for the user
   * depending on the dialog on IdP edit page.
   *
   * @param searchUsername      Username to search for. Will be evaluated depending on the configured
   *                            userLookupAttribute for the IdP.
   * @param userNotFoundPolicy  The configured user not found policy from the IdP edit page
   * @param userLookupAttribute The configured user lookup attribute from the IdP edit page
   * @param addDefaultGroups    Add user to default groups (group specified in JSON configuration)
   * @return UsernameSearchResult list containing found the username and JIRA directory in which
   * it was found and whether the username was found in an active JIRA user in that directory
   */
  public List<UsernameSearchResult> searchUserAccount(String searchUsername,
                                                      IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy,
                                                      IdpConfiguration.UserLookupAttribute userLookupAttribute,
                                                      boolean addDefaultGroups) {
    // One result per directory is appended in directory order until the first active resolved
    // user, which is appended last; not-found and inactive directories before it stay in the list.
    List<UsernameSearchResult> results = new ArrayList<>();
    for (final Directory directory : getActiveUserDirectories()) {
      String userLookupName = searchUsername;

      // For LDAP directories with the REJECT policy and a non-username attribute, the attribute
      // value is first mapped to a directory username; if that fails, the directory is marked not
      // found and skipped.
      if (isLdapDirectory(directory) &&
              userNotFoundPolicy == IdpConfiguration.UserNotFoundPolicy.REJECT &&
              userLookupAttribute != IdpConfiguration.UserLookupAttribute.USERNAME) {
        userLookupName = new UserNameLookup(directory.getAttributes(), hostApp, kerbConfManager)
                .lookupUserNameFromAttribute(userLookupAttribute.getAttributeName(), userLookupName);
        if (userLookupName == null) {
          results.add(UsernameSearchResult.notFound(directory));
          continue;
        }
      }

      // The attribute is still passed through; for LDAP directories resolveUserInDirectory
      // searches by name anyway, which matches the name mapped above.
      PrincipalEntry pe = resolveUserInDirectory(directory, userLookupName, addDefaultGroups, userLookupAttribute);
      if (pe.getUserState() != PrincipalEntry.UserState.NOT_FOUND) {
        // A FOUND entry without a principal falls into the inactive branch.
        if (pe.getUserState() == PrincipalEntry.UserState.FOUND && pe.getPrincipal().isPresent()) {
          String userAccountName = pe.getPrincipal().get().getName();
          // The profile is fetched by the principal's name, which may differ from searchUsername
          // after attribute mapping.
          UserProfile userProfile = userManager.getUserProfile(userAccountName);
          results.add(UsernameSearchResult.resolved(directory, pe, userProfile));
          // We should stop looking for the username here since we have found a user to log in.
          break;
        } else {
          results.add(UsernameSearchResult.inactive(directory, pe));
        }
      } else {
        results.add(UsernameSearchResult.notFound(directory));
      }
    }
    return results;
  }

  /**
   * Checks if username is in a particular allowing directory or group.
   */
  public boolean isUserInAllowedDirectoryOrGroup(List<Directory> dirsAllowing, HostApp hostApp,
                                                 Set<String> allowingLoginGroups,
                                                 Set<String> disallowingLoginGroups,
                                                 String username, AuthMethod authMethod) {
    // Searches by plain username without adding default groups, then checks the found user against
    // the rule for authMethod. Group checks use the hostApp parameter, not the field. A null
    // username, no result carrying a profile, an unlisted method or a RuntimeException all give
    // false.
    try {
      List<UsernameSearchResult> usernameSearchResult = null;
      if (username != null) {
        usernameSearchResult = searchUserAccount(
                username, IdpConfiguration.UserNotFoundPolicy.REJECT,
                IdpConfiguration.UserLookupAttribute.USERNAME, false);
      }
      if (usernameSearchResult == null) {
        return false;
      }
      UsernameSearchResult userFound = null;
      // Keeps the last result carrying a profile; searchUserAccount stops at its first resolved
      // user, which is always its final element.
      for (UsernameSearchResult userResult : usernameSearchResult) {
        if (userResult != null && userResult.getUserProfile() != null) {
          userFound = userResult;
        }
      }
      if (userFound == null) {
        return false;
      }
      switch (authMethod) {
        case KERBEROS:
          return isUserAllowedToLoginWithKerberos(dirsAllowing, hostApp, allowingLoginGroups,
                  disallowingLoginGroups, username, userFound);
        case LOCAL_LOGIN:
          return isUserAllowedToLoginWithTraditionalLogin(dirsAllowing, hostApp, allowingLoginGroups,
                  disallowingLoginGroups, username, userFound);
        case BASIC_AUTH:
          return isUserAllowedToLoginWithBasicAuth(dirsAllowing, hostApp, allowingLoginGroups,
                  disallowingLoginGroups, username, userFound);
        default:
          return false;
      }
    } catch (RuntimeException r) {
      log.error(ErrorUtils.createErrorMessage("KSSO-KILKDR1VEI",
              "Problem when searching for user in directory: " + r));
    }
    return false;
  }

  /**
   * Allowed when the user's directory is in dirsAllowing or the user is in an allow group.
   * Otherwise a non-empty block list allows everyone who is not in it, and an empty block list
   * denies. Example: with no allow groups and block list {contractors}, a user only in staff gets
   * true; with both lists empty the answer is false.
   */
  private boolean isUserAllowedToLoginWithTraditionalLogin(List<Directory> dirsAllowing,
                                                           HostApp hostApp,
                                                           Set<String> allowingLoginGroups,
                                                           Set<String> disallowingLoginGroups,
                                                           String username,
                                                           UsernameSearchResult userFound) {
    Directory usernameDirectory = userFound.getDirectory();
    boolean isUserAllowedToLogin;

    for (final Directory dir : dirsAllowing) {
      if (dir.getId().equals(usernameDirectory.getId())) {
        log.debug("[ALLOW DIR] User {} allowed exception to blocked traditional login since they are in the " +
                        "configured user directory {}({})",
                username, dir.getName(), dir.getId());
        return true;
      }
    }
    for (String group : allowingLoginGroups) {
      if (hostApp.isUserInGroup(username, group)) {
        log.debug("[ALLOW GROUP] User {} allowed exception to blocked traditional login since they are member of the" +
                        " configured group {}",
                username, group);
        return true;
      }
    }
    // With block-list groups configured, the user is allowed unless they are in one of them.
    if (!disallowingLoginGroups.isEmpty()) {
      isUserAllowedToLogin = true;
      for (String group : disallowingLoginGroups) {
        if (hostApp.isUserInGroup(username, group)) {
          isUserAllowedToLogin = false;
          log.debug("[DENY GROUP] User {} denied access to traditional login since they are member of the " +
                          "configured group {}",
                  username, group);
          break;
        }
      }
      return isUserAllowedToLogin;
    }
    return false;
  }

  /**
   * The mode from getBasicAuthPermissionSomeUsersConfig chooses directory, group, either or both,
   * and the group test follows getBasicAuthPermissionGroup. Example: DIRECTORY_AND_GROUP with the
   * user's directory allowed but the user in a block-list group under block mode gives false. A
   * mode not listed leaves the default false.
   */
  private boolean isUserAllowedToLoginWithBasicAuth(
          List<Directory> dirsAllowing,
          HostApp hostApp,
          Set<String> allowingLoginGroups,
          Set<String> disallowingLoginGroups,
          String username, UsernameSearchResult userFound) {
    boolean userAllowedToLogin = false;

    switch (kerbConfManager.getBasicAuthPermissionSomeUsersConfig()) {
      case DIRECTORY:
        userAllowedToLogin = isUserInAllowedDirectory(dirsAllowing, username, userFound);
        log.debug("User {} allowed exception to blocked Basic Auth login since they are in the configured user" +
                " directory.", username);
        break;
      case GROUP:
        userAllowedToLogin = isGroupRequirementFulfilledForUser(hostApp, allowingLoginGroups, disallowingLoginGroups,
                username, kerbConfManager.getBasicAuthPermissionGroup());
        log.debug("User {} allowed exception to blocked Basic Auth login login since they are in the " +
                "configured user group.", username);
        break;
      case DIRECTORY_OR_GROUP:
        userAllowedToLogin = isGroupRequirementFulfilledForUser(hostApp,
                allowingLoginGroups, disallowingLoginGroups,
                username, kerbConfManager.getBasicAuthPermissionGroup())
                || isUserInAllowedDirectory(dirsAllowing, username, userFound);
        log.debug("User {} allowed exception to blocked Basic Auth login login since they are in the configured" +
                " user directory or group.", username);
        break;
      case DIRECTORY_AND_GROUP:
        userAllowedToLogin = isGroupRequirementFulfilledForUser(hostApp,
                allowingLoginGroups, disallowingLoginGroups,
                username, kerbConfManager.getBasicAuthPermissionGroup())
                && isUserInAllowedDirectory(dirsAllowing, username, userFound);
        log.debug("User {} allowed exception to blocked Basic Auth login login since they are in the configured" +
                " user directory and group.", username);
        break;
      default:
        break;
    }
    return userAllowedToLogin;
  }

  /**
   * Same decision table as basic auth, driven by the Kerberos permission mode and group setting;
   * the group test runs first, and the || and && operators skip the directory test when it already
   * decides.
   */
  private boolean isUserAllowedToLoginWithKerberos(List<Directory> dirsAllowing, HostApp hostApp,
                                                   Set<String> allowingLoginGroups,
                                                   Set<String> disallowingLoginGroups, String username,
                                                   UsernameSearchResult userFound) {
    boolean isUserAllowedToAuthenticateWithKerberos = false;

    final KerbConfManager.UserPermissionGroupDirectoryType permissionGroupType =
            kerbConfManager.getKerberosUserPermissionSome();

    switch (permissionGroupType) {
      case DIRECTORY:
        isUserAllowedToAuthenticateWithKerberos = isUserInAllowedDirectory(dirsAllowing, username, userFound);
        break;
      case GROUP:
        isUserAllowedToAuthenticateWithKerberos =
                isGroupRequirementFulfilledForUser(hostApp, allowingLoginGroups, disallowingLoginGroups,
                        username, kerbConfManager.getKerberosUserPermissionGroup());
        break;
      case DIRECTORY_OR_GROUP:
        isUserAllowedToAuthenticateWithKerberos =
                isGroupRequirementFulfilledForUser(hostApp, allowingLoginGroups, disallowingLoginGroups,
                        username, kerbConfManager.getKerberosUserPermissionGroup())
                        || isUserInAllowedDirectory(dirsAllowing, username, userFound);
        break;
      case DIRECTORY_AND_GROUP:
        isUserAllowedToAuthenticateWithKerberos =
                isGroupRequirementFulfilledForUser(hostApp, allowingLoginGroups, disallowingLoginGroups,
                        username, kerbConfManager.getKerberosUserPermissionGroup())
                        && isUserInAllowedDirectory(dirsAllowing, username, userFound);
        break;
      default:
        break;
    }

    if (isUserAllowedToAuthenticateWithKerberos) {
      log.debug("Using Kerberos authentication for user {} since they are in {}.", username, permissionGroupType);
      return true;
    }

    log.debug("Blocked Kerberos authentication for user {} since they do not fulfill requirement {}.",
            username, permissionGroupType);
    return false;
  }

  /**
   * In ENABLE_USERS_IN_GROUP mode the user must be in some allow-list group; in any other mode the
   * user passes unless they are in some block-list group. Example: allow mode with an empty allow
   * list gives false, and block mode with an empty block list gives true.
   */
  private static boolean isGroupRequirementFulfilledForUser(
          HostApp hostApp, Set<String> allowListGroups, Set<String> blockListGroups, String username,
          KerbConfManager.UserPermissionGroupType userPermissionGroupType) {

    final boolean userShouldBeInGroup = userPermissionGroupType ==
            KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP;

    if (userShouldBeInGroup) {
      for (String group : allowListGroups) {
        if (hostApp.isUserInGroup(username, group)) {
          log.debug("Using Kerberos authentication for user {} since they are in allowlist group {}", username, group);
          return true;
        }
      }
      return false;
    }
    for (String group : blockListGroups) {
      if (hostApp.isUserInGroup(username, group)) {
        log.debug("Blocking Kerberos authentication for user {} since they are in blocklist group {}", username, group);
        return false;
      }
    }
    return true;
  }

  /**
   * Checks if the user that is trying to log in to JIRA is in any of the directories given as input
   */
  private static boolean isUserInAllowedDirectory(List<Directory> dirsAllowing, String username,
                                                  UsernameSearchResult userFound) {
    // Compares directory ids with equals, so every directory in dirsAllowing needs a non-null id.
    Directory usernameDirectory = userFound.getDirectory();

    for (final Directory dir : dirsAllowing) {
      if (dir.getId().equals(usernameDirectory.getId())) {
        log.debug("[ALLOW DIR] User {} allowed exception to blocked Kerberos login since they are in the configured" +
                        " user directory {}({})", username,
                dir.getName(), dir.getId());
        return true;
      }
    }
    return false;
  }

  /**
   * Debug snapshot of every active directory (attributes, type, dates, group-sync flags), plus the
   * database URL when the host app reports one.
   */
  @Override
  public JSONObject asJson() {
    // SimpleDateFormat is not thread-safe, so a fresh one is made per call; the XXX pattern
    // renders the zone offset, for example +01:00.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    List<JSONObject> directories = io.vavr.collection.List.ofAll(getActiveUserDirectories())
            .map(directory -> {
              JSONObject directoryJson = new JSONObject();
              directoryJson.put("isActive", directory.isActive());
              directoryJson.put("isEmpty", directory.isEmpty());
              directoryJson.put("name", directory.getName());
              // All directory attributes are copied into the JSON as they are.
              directoryJson.put("attributes", new JSONObject(directory.getAttributes()));
              directoryJson.put("directoryType", directory.getType().name());
              directoryJson.put("description", directory.getDescription());
              directoryJson.put("encryptionType", directory.getEncryptionType());
              directoryJson.put("id", directory.getId());
              directoryJson.put("updatedDate", format.format(directory.getUpdatedDate().getTime()));
              directoryJson.put("createdDate", format.format(directory.getCreatedDate().getTime()));
              directoryJson.put("isAlwaysSyncGroups", hostApp.isAlwaysSyncGroups(directory));
              directoryJson.put("isSyncGroupsOnFirstCreated", hostApp.isSyncGroupsOnFirstCreated(directory));
              return directoryJson;
            }).toJavaList();
    JSONObject json = new JSONObject();
    json.put("directories", directories);
    String databaseUrl = hostApp.getDatabaseUrl();
    // The databaseUrl key is left out entirely when the host app reports none.
    if (databaseUrl != null) {
      json.put("databaseUrl", databaseUrl);
    }
    return json;
  }

}
