/*
 * The per-product adapter: everything the plug-in needs to know or do that differs between host
 * products, such as which paths show a login form, how a login is recorded in the host's session,
 * how the host's own login is reached, and where its services are.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.resourceserver.config.ResourceServerConfManager;

public interface HostApp {

    boolean isPageWithLoginForm(HttpServletRequestFacade req);

    boolean isMainLoginPage(HttpServletRequestFacade req);

    boolean isLoginRequest(HttpServletRequestFacade req);

    boolean isLogoutPage(HttpServletRequestFacade req);

    boolean isLoggedIn(HttpServletRequestFacade req);

    boolean isRequestMapped(HttpServletRequestFacade req, String internalPath);

    boolean isForceLoginRequestMapped(HttpServletRequestFacade req);

    boolean shouldLoginManually(HttpServletRequestFacade req, HttpServletResponseFacade res);

    boolean shouldTryKerberosForRest(HttpServletRequestFacade req, String path);

    void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain) throws IOException;

    void dispatchToLogin(HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain) throws IOException;

    String getRedirectTarget(HttpServletRequestFacade req);

    String getTargetParameterName();

    String[] getTargetUrlParameters();

    Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal user);

    boolean isLicensed(Principal user);

    Try<Integer> getFailedLoginAttempts(Principal principal);

    Try<Void> setFailedLoginAttempts(Principal principal, int count);

    /** The response comes first. */
    void invalidateSession(HttpServletResponseFacade res, HttpServletRequestFacade req);

    /** Drops the session of a stateless API login; the response comes first. */
    void invalidateApiRequestSession(HttpServletResponseFacade res, HttpServletRequestFacade req);

    boolean isRestApi(String path);

    boolean isRestApiExcluded(String path);

    /** Ignores case. */
    boolean isProductMatch(String product);

    /** Context-relative. */
    String getLoginPage();

    String getMainLogoutPage();

    String getForgotPasswordLinkHrefPattern();

    String getForgotPasswordUrl();

    String getUserManagerLink();

    List<String> getRequireLoginPathMappings();

    Option<String> getAnonymousBrowsingSettingsUrl();

    boolean isEditAccountGetRequest(HttpServletRequestFacade req);

    boolean isAdminEditAccountGetRequest(HttpServletRequestFacade req);

    boolean isEditAccountPostRequest(HttpServletRequestFacade req);

    boolean isAdminEditAccountPostRequest(HttpServletRequestFacade req);

    String getEditAccountName(HttpServletRequestFacade req);

    String getEditAccountEmail(HttpServletRequestFacade req);

    UserProfile getEditAccountUser(UserManager userManager, HttpServletRequestFacade req);

    boolean legacyIsPasswordLoginRequest(HttpServletRequestFacade req);

    String newGetLoginRequestPassword(HttpServletRequestFacade req);

    String legacyGetLoginRequestUsername(HttpServletRequestFacade req);

    String legacyGetLoginRequestPassword(HttpServletRequestFacade req);

    boolean isSMTPSupported();

    boolean isSMTPEnabled();

    void sendEmail(String to, String subject, String body);

    String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user);

    String getLastLoginParameter();

    /** The Kerberos home directory. */
    File getHomeDirectory();

    int getDefaultApiServerPort();

    Optional<String> getClusterNodeId();

    JSONObject asJson();

    String getDefaultAdminGroupName();

    String getDefaultLicenseGroup();

    String optionallyDecryptLdapPassword(String parameterValue, String savedValue);

    boolean isLdapPasswordCaptureRequest(HttpServletRequestFacade req);

    void storeLdapPassword(HttpServletRequestFacade req);

    String getDatabaseUrl();

    boolean isLegacyLoginPageDefaultOnCurrentApplicationVersion();

    int getCurrentPlatform();

    CrowdService getCrowdService();

    DirectoryManager getDirectoryManager();

    CrowdDirectoryService getCrowdDirectoryService();

    /** Whether the user may use the product (for Bitbucket: holds a licence). */
    boolean canLogin(Principal user, HttpServletRequestFacade req);

    /** Tells the host's listeners that the user was authenticated by single sign-on. */
    void publishUserAuthenticatedEvent(Principal user, HttpServletRequestFacade req, HttpServletResponseFacade res);

    void setRememberMeCookie(HttpServletRequestFacade req, HttpServletResponseFacade res, String username);

    /**
     * Lets the browser on anonymously, marked in its session as verified by the IdP (the username
     * it gave, or null), and sends it to the target.
     */
    void addSsoProtectedAnonymousBrowsingSession(String username, IdpConfiguration idpConfiguration, HttpServletRequestFacade req,
                                                 HttpServletResponseFacade res, String targetUrl) throws IOException;

    /** The remote directory a database-cached directory copies. */
    RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory directory);

    /** Creates an active or inactive user in the directory and puts it in the groups. */
    void addUser(Directory directory, String username, String displayName, String email, List<String> groups, boolean active)
            throws UserAlreadyExistsException;

    /** The form of a username the host stores. */
    String normalizeUsername(String username);

    /** Adds the user to the group in the user's own directory; a membership already there is kept. */
    void addToGroupOnLogin(Principal user, String group);

    /** Creates the user in a delegating directory when its LDAP server knows the name; true when created. */
    boolean createDelegatedUser(Directory directory, String username);

    /** Adds the user to the groups the directory adds new users to. */
    void setDefaultGroups(Principal user, Directory directory);

    void optionallyUpdateUserFromRemoteDirectory(String username, Directory directory, boolean newlyCreated)
            throws OperationFailedException, UserNotFoundException, InactiveAccountException;

    void optionallyAddCrowdGroups(com.atlassian.crowd.model.user.User user)
            throws OperationFailedException, UserNotFoundException, InactiveAccountException;

    void optionallyUpdateDelegatedUser(Directory directory, com.atlassian.crowd.model.user.User user)
            throws OperationFailedException, UserNotFoundException, InactiveAccountException;

    /** Whether a login also needs the product's own access permission (a role or licence). */
    boolean shouldCheckUserAccess();

    boolean isUserInGroup(String username, String group);

    /** The directory synchronises a user's groups after every login. */
    boolean isAlwaysSyncGroups(Directory directory);

    /** The directory synchronises a user's groups after the login that created the user. */
    boolean isSyncGroupsOnFirstCreated(Directory directory);

    /** The resource-server manager registers itself here when it is made. */
    void setResourceServerConfManager(ResourceServerConfManager resourceServerConfManager);

    /** Null until the resource-server manager registers. */
    ResourceServerConfManager getResourceServerConfManager();

    /** Whether any OAuth resource-server configuration is enabled; false before the manager registers. */
    boolean isAnyResourceServerEnabled();

    boolean shouldUseLegacyLoginExperience();

    /** A Jira Service Management customer portal logout page. */
    boolean isJsmLogoutPage(HttpServletRequestFacade req);

    boolean isUpgradeWarningPage(HttpServletRequestFacade req);

    /** The request carries credentials that may be an API token. */
    boolean shouldTryApiTokenAuthentication(HttpServletRequestFacade req);

    /** The request carries a bearer token for an OAuth resource server. */
    boolean shouldValidateJwtAsResourceServer(HttpServletRequestFacade req);

    /** The identity provider to send an anonymous user to at once, or null. */
    IdpConfiguration getInstantRedirectProvider(HttpServletRequestFacade req, HttpServletResponseFacade res,
                                                SsoScriptLoginHookUrlReadingCondition condition);

    /** The identity-provider manager registers itself here when it is made. */
    void setIdpConfManager(IdpConfManager idpConfManager);

    /** Users can be added to the directory (the target of a move between directories). */
    boolean isWritableDirectory(Directory directory);
}
