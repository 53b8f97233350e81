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

import javax.inject.Inject;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.security.PinnedCertificateTrustManager;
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
}
