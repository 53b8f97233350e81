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
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.apache.commons.lang3.StringUtils;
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
    static final String API_TOKENS_ENABLED = "apiTokensEnabled";
    static final String FORCED_SSO_URLS = "forcedSsoUrls";
    static final String REST_API_RESTRICTED_TO_API_TOKENS = "restApiRestrictedToApiTokens";
    static final String USERNAME_COLLISION_HARDENING_ENABLED = "usernameCollisionHardeningEnabled";
    static final String KSSO_CONFIG_VERSION = "kssoConfigVersion";
    static final String UPGRADE_NOTES_STATE = "upgradeNotesState";
    static final String UPGRADE_NOTES_SEEN_VERSION = "upgradeNotesSeenVersion";

    // User lookup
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

    public boolean isTraditionalLoginPrevented() {
        return getBoolean(TRADITIONAL_LOGIN_PREVENTED, false);
    }

    /** Traditional login is prevented on Jira Service Management's customer portal. */
    public boolean isTraditionalLoginJsmPrevented() {
        return getBoolean(TRADITIONAL_LOGIN_JSM_PREVENTED, false);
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
        return Arrays.stream(StringUtils.defaultString(get(FORCED_SSO_URLS)).split("\\R"))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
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

    /** The header a fronting proxy puts the client's address in; null when not behind a proxy. */
    public String getPreferredProxyHeader() {
        return get(PREFERRED_PROXY_HEADER);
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

    // User lookup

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

    /** A username held in a higher-priority directory is never resolved in a lower one. On by default. */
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
}
