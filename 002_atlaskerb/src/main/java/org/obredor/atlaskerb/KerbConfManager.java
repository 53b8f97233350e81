/*
 * The plug-in's settings, kept as text in the host's global plugin settings under keys made by
 * PluginKey.wrapKeyWithPrefixForPluginSettings. Each getter gives the default its callers expect
 * when nothing is stored; a setter that gets null removes the setting.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import javax.inject.Inject;

import org.apache.commons.lang3.RandomStringUtils;
import org.obredor.atlaskerb.security.PinnedCertificateTrustManager;
import org.springframework.stereotype.Component;

@Component
public class KerbConfManager {

    static final String REQUIRE_LOGIN = "requireLogin";
    static final String KERBEROS_ENABLED = "kerberosEnabled";
    static final String BITBUCKET_SCM_URLS_ENABLED = "bitbucketScmUrlsEnabled";
    static final String LDAP_PASSWORD_ENCRYPTION_KEY = "ldapPasswordEncryptionKey";
    static final String ALLOW_HTTP_SAML_METADATA = "allowHttpSamlMetadata";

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
}
