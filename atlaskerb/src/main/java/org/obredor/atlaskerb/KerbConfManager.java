/*
 * The plug-in's settings, kept as text in the host's global plugin settings under keys made by
 * PluginKey.wrapKeyWithPrefixForPluginSettings. Each getter gives the default its callers expect
 * when nothing is stored; a setter that gets null removes the setting.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.math.NumberUtils;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.security.PinnedCertificateTrustManager;
import org.obredor.atlaskerb.utils.Version;
import org.springframework.stereotype.Component;

@Component
public class KerbConfManager {

    static final String REQUIRE_LOGIN = "requireLogin";
    static final String KERBEROS_ENABLED = "kerberosEnabled";
    static final String BITBUCKET_SCM_URLS_ENABLED = "bitbucketScmUrlsEnabled";
    static final String LDAP_PASSWORD_ENCRYPTION_KEY = "ldapPasswordEncryptionKey";
    static final String ALLOW_HTTP_SAML_METADATA = "allowHttpSamlMetadata";
    static final String REMEMBERME_COOKIE_ENABLED = "remembermeCookieEnabled";
    static final String ERROR_PAGE_MESSAGE = "errorPageMessage";
    static final String PREFERRED_PROXY_HEADER = "preferredProxyHeader";
    static final String ALLOW_ANY_SAML_ISSUER = "allowAnySamlIssuer";
    static final String SEND_EMPTY_CUSTOM_AUTHN_CONTEXT_CLASS_REFS = "sendEmptyCustomAuthnContextClassRefs";
    static final String ALLOW_WEAK_SAML_ENCRYPTION_ALGORITHMS = "allowWeakSamlEncryptionAlgorithms";
    static final String ALLOW_MULTIPLE_SAML_ASSERTIONS = "allowMultipleSamlAssertions";
    static final String ADDITIONAL_SAML_BASE_URLS = "additionalSamlBaseUrls";
    static final String ALLOW_SAML_LOGIN_WITHOUT_BROWSER_BINDING = "allowSamlLoginWithoutBrowserBinding";
    static final String KEYTAB_FILE = "keytabFile";
    static final String TRADITIONAL_LOGIN_PREVENTED = "traditionalLoginPrevented";
    static final String TRADITIONAL_LOGIN_JSM_PREVENTED = "traditionalLoginJsmPrevented";
    static final String HEADER_USERNAME_IP_UNBLOCKED_LIST = "headerUsernameIpUnblockedList";
    static final String USERNAME_FROM_HEADER_NAME = "usernameFromHeaderName";
    static final String API_TOKENS_ENABLED = "apiTokensEnabled";
    static final String FORCED_SSO_URLS = "forcedSsoUrls";
    static final String REST_API_RESTRICTED_TO_API_TOKENS = "restApiRestrictedToApiTokens";
    static final String USERNAME_COLLISION_HARDENING_ENABLED = "usernameCollisionHardeningEnabled";
    static final String KSSO_CONFIG_VERSION = "kssoConfigVersion";
    static final String UPGRADE_NOTES_STATE = "upgradeNotesState";
    static final String UPGRADE_NOTES_SEEN_VERSION = "upgradeNotesSeenVersion";

    static final String REGEX_LOOKUP_ENABLED = "regexLookupEnabled";
    static final String KERBEROS_MULTI_REGEX = "kerberosMultiRegex";
    static final String ONLY_REGEX_TRANSFORMATION_LOOKUP = "onlyRegexTransformationLookup";
    static final String LOOKUP_USERNAME_FROM_MAPPING_FILE = "lookupUsernameFromMappingFile";
    static final String ADDITIONAL_USER_SUFFIX = "additionalUserSuffix";
    static final String GROUP_ADD_MAPPING = "groupAddMapping";
    static final String LDAP_FILTER_ENCODING = "ldapFilterEncoding";
    static final String KERBEROS_USER_PERMISSION_SOME = "kerberosUserPermissionSome";
    static final String KERBEROS_USER_PERMISSION_GROUP = "kerberosUserPermissionGroup";
    static final String BASIC_AUTH_PERMISSION_SOME_USERS_CONFIG = "basicAuthPermissionSomeUsersConfig";
    static final String BASIC_AUTH_PERMISSION_GROUP = "basicAuthPermissionGroup";
    static final String COLLECT_USER_AGENTS_ENABLED = "collectUserAgentsEnabled";
    static final String SHOULD_LOG_ERRORS_PASSING_FILTERS = "shouldLogErrorsPassingFilters";
    static final String FORCE_LOGIN = "forceLogin";
    static final String IDP_DISABLED_USER_AGENTS = "idpDisabledUserAgents";
    static final String REQUIRE_LOGIN_EXCLUDED_PATHS = "requireLoginExcludedPaths";
    static final String TRADITIONAL_LOGIN_ALLOWED_GROUPS = "traditionalLoginAllowedGroups";
    static final String TRADITIONAL_LOGIN_BLOCKED_GROUPS = "traditionalLoginBlockedGroups";

    static final String KERBEROS_SERVICE_PRINCIPAL = "kerberosServicePrincipal";
    static final String KERBEROS_DISABLED_USER_AGENTS = "kerberosDisabledUserAgents";
    static final String KERBEROS_FOR_SOME_USERS_ONLY = "kerberosForSomeUsersOnly";
    static final String KERBEROS_USER_PERMISSION_GROUPS = "kerberosUserPermissionGroups";

    static final String API_TOKEN_USER_PERMISSION = "apiTokenUserPermission";
    static final String API_TOKENS_USER_MAX_TIME_RESTRICTION = "apiTokensUserMaxTimeRestriction";
    static final String API_TOKEN_GROUP_MAX_TIME_RESTRICTIONS = "apiTokenGroupMaxTimeRestrictions";
    static final String UPDATE_FAILURES = "updateFailures";
    static final String READ_LEGACY_DATA_FROM_CONFIG_PROPERTIES = "readLegacyDataFromConfigProperties";
    static final String KERBEROS_HOME_DIRECTORY_PATH = "kerberosHomeDirectoryPath";
    static final String ALLOW_LEGACY_RELATIVE_SAFE_REDIRECT = "allowLegacyRelativeSafeRedirect";
    static final String ALLOW_OIDC_LOGIN_WITHOUT_BROWSER_BINDING = "allowOidcLoginWithoutBrowserBinding";
    static final String HOSTAPP_BASE_URL_CHANGED = "hostappBaseUrlChanged";
    static final String SAVED_HOSTAPP_BASE_URL = "savedHostappBaseUrl";

    private final PluginSettings settings;

    @Inject
    public KerbConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.settings = pluginSettingsFactory.createGlobalSettings();
        PinnedCertificateTrustManager.setHttpMetadataAllowed(this::isAllowHttpSamlMetadata);
    }

    private String get(String key) {
        Object value = settings.get(PluginKey.wrapKeyWithPrefixForPluginSettings(key));
        return value == null ? null : value.toString();
    }

    private void set(String key, String value) {
        if (value == null) {
            settings.remove(PluginKey.wrapKeyWithPrefixForPluginSettings(key));
        } else {
            settings.put(PluginKey.wrapKeyWithPrefixForPluginSettings(key), value);
        }
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** Anonymous users must log in on the host's require-login paths. */
    public boolean isRequireLogin() {
        return getBoolean(REQUIRE_LOGIN, false);
    }

    public boolean isKerberosEnabled() {
        return getBoolean(KERBEROS_ENABLED, false);
    }

    /** Kerberos is also offered on Bitbucket's /scm clone and push URLs. */
    public boolean isBitbucketScmUrlsEnabled() {
        return getBoolean(BITBUCKET_SCM_URLS_ENABLED, false);
    }

    /** Dark feature: identity provider metadata may also be fetched over plain http. */
    public boolean isAllowHttpSamlMetadata() {
        return getBoolean(ALLOW_HTTP_SAML_METADATA, false);
    }

    /** A keytab file has been configured for Kerberos. */
    public boolean isKeytabConfigured() {
        return StringUtils.isNotBlank(get(KEYTAB_FILE));
    }

    /** The keytab's file name or path, relative to the Kerberos home directory unless absolute; null when none. */
    public String getKeytabFile() {
        return StringUtils.trimToNull(get(KEYTAB_FILE));
    }

    /** The service principal tickets are accepted for, e.g. HTTP/host.example.com@EXAMPLE.COM; null means any in the keytab. */
    public String getKerberosServicePrincipal() {
        return StringUtils.trimToNull(get(KERBEROS_SERVICE_PRINCIPAL));
    }

    /** The user agent contains one of the texts, stored one a line, that are never offered Kerberos. */
    public boolean isKerberosDisabledUserAgent(String userAgent) {
        return userAgent != null && lines(KERBEROS_DISABLED_USER_AGENTS).stream().anyMatch(userAgent::contains);
    }

    /** Only the users the Kerberos permission settings (directory, groups) let through may log in with Kerberos. */
    public boolean isKerberosForSomeUsersOnly() {
        return getBoolean(KERBEROS_FOR_SOME_USERS_ONLY, false);
    }

    /** The groups getKerberosUserPermissionGroup allows or blocks, comma-separated. */
    public Set<String> getKerberosUserPermissionGroups() {
        return commaSeparated(KERBEROS_USER_PERMISSION_GROUPS);
    }

    /** The header a fronting proxy puts the client's address in; null when not behind a proxy. */
    public String getPreferredProxyHeader() {
        return get(PREFERRED_PROXY_HEADER);
    }

    public boolean isTraditionalLoginPrevented() {
        return getBoolean(TRADITIONAL_LOGIN_PREVENTED, false);
    }

    /** Traditional login is prevented on Jira Service Management's customer portal. */
    public boolean isTraditionalLoginJsmPrevented() {
        return getBoolean(TRADITIONAL_LOGIN_JSM_PREVENTED, false);
    }

    /** The trusted header a username is taken from; none (the default) turns header authentication off. */
    public String getUsernameFromHeaderName() {
        return get(USERNAME_FROM_HEADER_NAME);
    }

    /** The addresses allowed to log users in by a trusted header, as the admin typed them; "" when none. */
    public String getHeaderUsernameIpUnblockedListAsString() {
        return StringUtils.defaultString(get(HEADER_USERNAME_IP_UNBLOCKED_LIST));
    }

    public boolean isApiTokensEnabled() {
        return getBoolean(API_TOKENS_ENABLED, false);
    }

    /** The paths that always go through single sign-on, stored one a line; blank lines are left out. */
    public Collection<String> getForcedSsoUrls() {
        return lines(FORCED_SSO_URLS);
    }

    public boolean isRestApiRestrictedToApiTokens() {
        return getBoolean(REST_API_RESTRICTED_TO_API_TOKENS, false);
    }

    /** A login whose username also names an account in a higher prioritized directory is refused. */
    public boolean isUsernameCollisionHardeningEnabled() {
        return getBoolean(USERNAME_COLLISION_HARDENING_ENABLED, false);
    }

    /** The plug-in version the configuration was last saved by; none when unknown or unreadable. */
    public Option<Version> getSavedKssoConfigVersion() {
        return getVersion(KSSO_CONFIG_VERSION);
    }

    /** UpgradeNotesState's stored text; null when nothing is stored. */
    public String getUpgradeNotesState() {
        return get(UPGRADE_NOTES_STATE);
    }

    public void setUpgradeNotesState(String state) {
        set(UPGRADE_NOTES_STATE, state);
    }

    /** The newest release whose upgrade notes were marked; none before the first. */
    public Option<Version> getUpgradeNotesSeenVersion() {
        return getVersion(UPGRADE_NOTES_SEEN_VERSION);
    }

    public void setUpgradeNotesSeenVersion(Version version) {
        set(UPGRADE_NOTES_SEEN_VERSION, version == null ? null : version.stringValue());
    }

    private Option<Version> getVersion(String key) {
        return Option.of(get(key)).flatMap(text -> Try.of(() -> Version.of(text)).toOption());
    }

    /** Made at random and stored the first time it is asked for. */
    public synchronized String getLdapPasswordEncryptionKey() {
        String key = get(LDAP_PASSWORD_ENCRYPTION_KEY);
        if (key == null) {
            key = RandomStringUtils.secure().nextAlphanumeric(32);
            set(LDAP_PASSWORD_ENCRYPTION_KEY, key);
        }
        return key;
    }

    /** After an SSO login the host also sets its remember-me cookie. */
    public boolean isRemembermeCookieEnabled() {
        return getBoolean(REMEMBERME_COOKIE_ENABLED, false);
    }

    /** The administrator's extra text on login error pages; null when none. */
    public String getErrorPageMessage() {
        return get(ERROR_PAGE_MESSAGE);
    }

    /**
     * The client's address: the first address in the preferred proxy header when one is set and
     * the request carries it, else the address the request came from.
     */
    public String getRemoteIpAddress(HttpServletRequestFacade req) {
        String header = getPreferredProxyHeader();
        String forwarded = StringUtils.isBlank(header) ? null : req.getHeader(header.trim());
        if (StringUtils.isNotBlank(forwarded)) {
            return StringUtils.substringBefore(forwarded, ",").trim();
        }
        return req.getRemoteAddr();
    }

    /** Dark feature: SAML messages are accepted from any issuer, not only the IdP's entity ID. */
    public boolean isAllowAnySamlIssuer() {
        return getBoolean(ALLOW_ANY_SAML_ISSUER, false);
    }

    /** Dark feature: a custom RequestedAuthnContext is sent with empty class references, as before 8.17.0. */
    public boolean isSendEmptyCustomAuthnContextClassRefs() {
        return getBoolean(SEND_EMPTY_CUSTOM_AUTHN_CONTEXT_CLASS_REFS, false);
    }

    /** Dark feature: assertions encrypted with RSA 1.5 or a CBC cipher are accepted. */
    public boolean isAllowWeakSamlEncryptionAlgorithms() {
        return getBoolean(ALLOW_WEAK_SAML_ENCRYPTION_ALGORITHMS, false);
    }

    /** Dark feature: a SAML response may carry more than one assertion. */
    public boolean isAllowMultipleSamlAssertions() {
        return getBoolean(ALLOW_MULTIPLE_SAML_ASSERTIONS, false);
    }

    /** Dark feature: further base URLs the SP's SAML addresses may use, as the admin typed them; null when none. */
    public String getAdditionalSamlBaseUrls() {
        return get(ADDITIONAL_SAML_BASE_URLS);
    }

    /** Dark feature: SAML logins are not bound to the browser that started them. */
    public boolean isAllowSamlLoginWithoutBrowserBinding() {
        return getBoolean(ALLOW_SAML_LOGIN_WITHOUT_BROWSER_BINDING, false);
    }

    /** Which of a user's directory and groups decide whether an exception to a login rule applies. */
    public enum UserPermissionGroupDirectoryType {
        DIRECTORY, GROUP, DIRECTORY_OR_GROUP, DIRECTORY_AND_GROUP
    }

    /** Whether the configured groups are an allow list or a block list. */
    public enum UserPermissionGroupType {
        ENABLE_USERS_IN_GROUP, DISABLE_USERS_IN_GROUP
    }

    private <E extends Enum<E>> E getEnum(String key, Class<E> type, E defaultValue) {
        String value = get(key);
        try {
            return value == null ? defaultValue : Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /** Kerberos principals are also rewritten by the rules in getKerberosMultiRegex. */
    public boolean isRegexLookupEnabled() {
        return getBoolean(REGEX_LOOKUP_ENABLED, false);
    }

    /** The rewrite rules as JSON array text, [{"regex": "...", "replacement": "..."}, ...]; null when none. */
    public String getKerberosMultiRegex() {
        return get(KERBEROS_MULTI_REGEX);
    }

    /** Only the rewrite rules' result is looked up, no other variant of the principal. */
    public boolean isOnlyRegexTransformationLookup() {
        return getBoolean(ONLY_REGEX_TRANSFORMATION_LOOKUP, false);
    }

    /** Principals are also looked up in the mapping file in the Kerberos home directory. */
    public boolean isLookupUsernameFromMappingFile() {
        return getBoolean(LOOKUP_USERNAME_FROM_MAPPING_FILE, false);
    }

    /** A domain also tried after a principal's user part, "user@suffix"; null when none. */
    public String getAdditionalUserSuffix() {
        return get(ADDITIONAL_USER_SUFFIX);
    }

    /**
     * Groups a user is added to at Kerberos login: [{"requiredGroup": "...", "addedGroup": "..."}],
     * a blank requiredGroup meaning everyone. Null when none or unreadable.
     */
    public JSONArray getGroupAddMapping() {
        String value = get(GROUP_ADD_MAPPING);
        try {
            return value == null ? null : new JSONArray(value);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A username held in a higher-priority directory is never resolved in a lower one. Off by default. */
    public void setUsernameCollisionHardeningEnabled(boolean enabled) {
        set(USERNAME_COLLISION_HARDENING_ENABLED, String.valueOf(enabled));
    }

    /** Dark feature, on by default: values put into LDAP search filters are escaped. */
    public boolean isLdapFilterEncoding() {
        return getBoolean(LDAP_FILTER_ENCODING, true);
    }

    public UserPermissionGroupDirectoryType getKerberosUserPermissionSome() {
        return getEnum(KERBEROS_USER_PERMISSION_SOME, UserPermissionGroupDirectoryType.class,
                UserPermissionGroupDirectoryType.DIRECTORY);
    }

    public UserPermissionGroupType getKerberosUserPermissionGroup() {
        return getEnum(KERBEROS_USER_PERMISSION_GROUP, UserPermissionGroupType.class,
                UserPermissionGroupType.ENABLE_USERS_IN_GROUP);
    }

    public UserPermissionGroupDirectoryType getBasicAuthPermissionSomeUsersConfig() {
        return getEnum(BASIC_AUTH_PERMISSION_SOME_USERS_CONFIG, UserPermissionGroupDirectoryType.class,
                UserPermissionGroupDirectoryType.DIRECTORY);
    }

    public UserPermissionGroupType getBasicAuthPermissionGroup() {
        return getEnum(BASIC_AUTH_PERMISSION_GROUP, UserPermissionGroupType.class,
                UserPermissionGroupType.ENABLE_USERS_IN_GROUP);
    }

    /** Counts of Kerberos logins since start. */
    private final Stats stats = new Stats();

    public Stats getStats() {
        return stats;
    }

    public static final class Stats {
        private final java.util.concurrent.atomic.AtomicLong successes = new java.util.concurrent.atomic.AtomicLong();
        private final java.util.concurrent.atomic.AtomicLong failures = new java.util.concurrent.atomic.AtomicLong();

        public void success() {
            successes.incrementAndGet();
        }

        public void failure() {
            failures.incrementAndGet();
        }

        public long getSuccesses() {
            return successes.get();
        }

        public long getFailures() {
            return failures.get();
        }
    }

    /** The main filter keeps the recent user agents for the admin pages. */
    public boolean isCollectUserAgentsEnabled() {
        return getBoolean(COLLECT_USER_AGENTS_ENABLED, false);
    }

    /** Dark feature: failures while passing a request down the filter chain are logged as errors. */
    public boolean isShouldLogErrorsPassingFilters() {
        return getBoolean(SHOULD_LOG_ERRORS_PASSING_FILTERS, false);
    }

    /** With require login, anonymous users on its paths go straight to the identity provider. */
    public boolean isForceLogin() {
        return getBoolean(FORCE_LOGIN, false);
    }

    /** The user agent contains one of the texts, stored one a line, that are never sent to an identity provider at once. */
    public boolean isIdpDisabledUserAgent(String userAgent) {
        return userAgent != null && lines(IDP_DISABLED_USER_AGENTS).stream().anyMatch(userAgent::contains);
    }

    /** Context-relative paths, stored one a line, that require login leaves alone; one ending in "*" covers all below it. */
    public Set<String> getRequireLoginExcludedPaths() {
        return new LinkedHashSet<>(lines(REQUIRE_LOGIN_EXCLUDED_PATHS));
    }

    /** Groups whose members may still use traditional login while it is prevented, comma-separated. */
    public Set<String> getTraditionalLoginAllowedGroups() {
        return commaSeparated(TRADITIONAL_LOGIN_ALLOWED_GROUPS);
    }

    /** With these groups set, everyone but their members may still use traditional login, comma-separated. */
    public Set<String> getTraditionalLoginBlockedGroups() {
        return commaSeparated(TRADITIONAL_LOGIN_BLOCKED_GROUPS);
    }

    private Set<String> commaSeparated(String key) {
        return new LinkedHashSet<>(Arrays.asList(StringUtils.split(StringUtils.defaultString(get(key)), ", ")));
    }

    private List<String> lines(String key) {
        return Arrays.stream(StringUtils.defaultString(get(key)).split("\\R"))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    public void setLdapFilterEncoding(boolean enabled) {
        set(LDAP_FILTER_ENCODING, String.valueOf(enabled));
    }

    public void setKssoConfigVersion(Version version) {
        set(KSSO_CONFIG_VERSION, version.stringValue());
    }

    /** Forgets the saved configuration version, so the configuration counts as never saved. */
    public void darkFeatureRemoveKssoConfigVersion() {
        set(KSSO_CONFIG_VERSION, null);
    }

    /** Forgets the failures recorded by earlier configuration upgrades. */
    public void removeUpdateFailures() {
        set(UPDATE_FAILURES, null);
    }

    /** Dark feature: settings are also read from the legacy configuration properties file. */
    public boolean isReadLegacyDataFromConfigProperties() {
        return getBoolean(READ_LEGACY_DATA_FROM_CONFIG_PROPERTIES, false);
    }

    public void setReadLegacyDataFromConfigProperties(boolean enabled) {
        set(READ_LEGACY_DATA_FROM_CONFIG_PROPERTIES, String.valueOf(enabled));
    }

    /** The Kerberos home directory recorded in the settings; null when none is recorded. */
    public String getKerberosHomeDirectoryPath() {
        return get(KERBEROS_HOME_DIRECTORY_PATH);
    }

    /** Dark feature: relative redirect targets are checked by the older, looser rules. */
    public boolean isAllowLegacyRelativeSafeRedirect() {
        return getBoolean(ALLOW_LEGACY_RELATIVE_SAFE_REDIRECT, false);
    }

    public void setAllowLegacyRelativeSafeRedirect(boolean enabled) {
        set(ALLOW_LEGACY_RELATIVE_SAFE_REDIRECT, String.valueOf(enabled));
    }

    public void setAllowMultipleSamlAssertions(boolean enabled) {
        set(ALLOW_MULTIPLE_SAML_ASSERTIONS, String.valueOf(enabled));
    }

    public void setAllowWeakSamlEncryptionAlgorithms(boolean enabled) {
        set(ALLOW_WEAK_SAML_ENCRYPTION_ALGORITHMS, String.valueOf(enabled));
    }

    public void setAdditionalSamlBaseUrls(String urls) {
        set(ADDITIONAL_SAML_BASE_URLS, urls);
    }

    public void setAllowAnySamlIssuer(boolean enabled) {
        set(ALLOW_ANY_SAML_ISSUER, String.valueOf(enabled));
    }

    public void setSendEmptyCustomAuthnContextClassRefs(boolean enabled) {
        set(SEND_EMPTY_CUSTOM_AUTHN_CONTEXT_CLASS_REFS, String.valueOf(enabled));
    }

    public void setAllowHttpSamlMetadata(boolean enabled) {
        set(ALLOW_HTTP_SAML_METADATA, String.valueOf(enabled));
    }

    /** Dark feature: an OIDC login need not finish in the browser that started it. */
    public boolean isAllowOidcLoginWithoutBrowserBinding() {
        return getBoolean(ALLOW_OIDC_LOGIN_WITHOUT_BROWSER_BINDING, false);
    }

    public void setAllowOidcLoginWithoutBrowserBinding(boolean enabled) {
        set(ALLOW_OIDC_LOGIN_WITHOUT_BROWSER_BINDING, String.valueOf(enabled));
    }

    public void setAllowSamlLoginWithoutBrowserBinding(boolean enabled) {
        set(ALLOW_SAML_LOGIN_WITHOUT_BROWSER_BINDING, String.valueOf(enabled));
    }

    /** When the host's base URL was seen to change, as recorded; none when it never was. */
    public Option<String> getHostappBaseUrlChanged() {
        return Option.of(get(HOSTAPP_BASE_URL_CHANGED));
    }

    /** The host's base URL as last recorded; none when none is. */
    public Option<String> getSavedHostappBaseUrl() {
        return Option.of(get(SAVED_HOSTAPP_BASE_URL));
    }

    public void setShouldLogErrorsPassingFilters(boolean enabled) {
        set(SHOULD_LOG_ERRORS_PASSING_FILTERS, String.valueOf(enabled));
    }

    /** Which users who are not system admins may have API tokens; all users by default. */
    public ApiTokenUtil.TokenUserPermission getApiTokenUserPermission() {
        return getEnum(API_TOKEN_USER_PERMISSION, ApiTokenUtil.TokenUserPermission.class, ApiTokenUtil.TokenUserPermission.ALL_USERS);
    }

    /** The longest lifetime of a user's token (ms) when all users may have tokens; a year by default. */
    public long getApiTokensUserMaxTimeRestriction() {
        return NumberUtils.toLong(get(API_TOKENS_USER_MAX_TIME_RESTRICTION), TimeUnit.DAYS.toMillis(365));
    }

    /**
     * The longest lifetime (ms) of a token for members of each group, when users may have tokens by
     * their groups: stored as a JSON object, {"group": milliseconds, ...}. Empty when none or unreadable.
     */
    public Map<String, Long> getApiTokenGroupMaxTimeRestrictions() {
        Map<String, Long> restrictions = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(StringUtils.defaultIfBlank(get(API_TOKEN_GROUP_MAX_TIME_RESTRICTIONS), "{}"));
            json.keySet().forEach(group -> restrictions.put(group, json.optLong(group, 0)));
        } catch (JSONException e) {
            restrictions.clear();
        }
        return restrictions;
    }
}
