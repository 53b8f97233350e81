/*
 * Keeps the identity provider configurations, one JSON file per provider under the host's home
 * directory (identity_providers/<id>/idp_configuration.json), with a state id in the plugin
 * settings that every write renews, as ResourceServerConfManager does for resource servers. The
 * files are read at start and again whenever the stored state id differs from the one they were
 * read under, so a file an administrator adds is picked up at the next start.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IdpConfManager {

    private static final Logger log = LoggerFactory.getLogger(IdpConfManager.class);
    private static final String STATE_ID_KEY = PluginKey.wrapKeyWithPrefixForPluginSettings("idpConfigurationStateId");
    private static final String CONFIG_FILE = "idp_configuration.json";
    /** The session attribute a login through an identity provider leaves its id in. */
    public static final String IDP_ID_SESSION_KEY = "ksso.idp.id.session.key";

    private final PluginSettings settings;
    private final JsonWrapper jsonWrapper;
    private final HostApp hostApp;
    private final PluginLicenseManager pluginLicenseManager;

    /** The state id the cached configurations were read under, and the configurations. */
    private String stateId;
    private List<IdpConfiguration> identityProviders = Collections.emptyList();

    @Inject
    public IdpConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                          JsonWrapper jsonWrapper,
                          HostAppFactory hostAppFactory,
                          @ComponentImport PluginLicenseManager pluginLicenseManager) {
        this.settings = pluginSettingsFactory.createGlobalSettings();
        this.jsonWrapper = jsonWrapper;
        this.hostApp = hostAppFactory.getInstance();
        this.pluginLicenseManager = pluginLicenseManager;
        readState();
        hostApp.setIdpConfManager(this);
    }

    public synchronized Collection<IdpConfiguration> getIdentityProviders() {
        if (!Objects.equals(stateId, currentStateId())) {
            readState();
        }
        return identityProviders;
    }

    /** The host's licence manager holds a valid licence for the plug-in. */
    public boolean isLicenseValid() {
        return pluginLicenseManager.getLicense().map(PluginLicense::isValid).orElse(false);
    }

    /** Some identity provider is enabled. */
    public boolean isFederatedSsoEnabled() {
        return countActiveProviders() > 0;
    }

    public int countActiveProviders() {
        return (int) getIdentityProviders().stream().filter(IdpConfiguration::isEnabled).count();
    }

    public boolean isAnyProviderForcingReLoginAfterLogout() {
        return getIdentityProviders().stream().anyMatch(idp -> idp.isEnabled() && idp.isForcingReLoginAfterLogout());
    }

    public boolean isAnyProviderForcingReLoginAfterLogoutForJsm() {
        return getIdentityProviders().stream().anyMatch(idp -> idp.isEnabled() && idp.isForcingReLoginAfterLogoutForJsm());
    }

    /** The session holds a login made through an identity provider. */
    public boolean isIdpSessionActive(HttpServletRequestFacade req) {
        HttpSession session = req.getSession(false);
        return session != null && session.getAttribute(IDP_ID_SESSION_KEY) != null;
    }

    /** The absolute address of the service provider's login (and assertion consumer) endpoint, without a query. */
    public String getServiceProviderLoginUrl(HttpServletRequestFacade req, String idpId) {
        return HttpUrlUtils.extractRequestBaseUrlWithContextPath(req) + getServiceProviderPath(idpId, "/login");
    }

    /** The context-relative address of one identity provider's service provider endpoint, suffix "/login" or "/logout". */
    public static String getServiceProviderPath(String idpId, String suffix) {
        return "/plugins/servlet/no.obredor.saml/sp/" + idpId + suffix;
    }

    /** Null for an unknown id. */
    public IdpConfiguration getIdentityProviderById(String id) {
        return getIdentityProviders().stream()
                .filter(idp -> idp.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Writes the configuration to a temp file beside its file and moves it into place, so readers
     * see the old or the new file whole, then renews the state id.
     */
    public synchronized void updateIdpConfiguration(IdpConfiguration configuration) {
        if (StringUtils.isBlank(configuration.getId()) || !StringUtils.isAlphanumeric(configuration.getId())) {
            throw new IllegalArgumentException("An identity provider's id must be alphanumeric");
        }
        File directory = new File(getProvidersDirectory(), configuration.getId());
        File tempFile = new File(directory, "temp_" + CONFIG_FILE);
        try {
            FileUtils.writeStringToFile(tempFile, jsonWrapper.buildJsonString(configuration), StandardCharsets.UTF_8);
            Files.move(tempFile.toPath(), new File(directory, CONFIG_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        settings.put(STATE_ID_KEY, UUID.randomUUID().toString());
    }

    private File getProvidersDirectory() {
        return new File(hostApp.getHomeDirectory(), "identity_providers");
    }

    private String currentStateId() {
        return (String) settings.get(STATE_ID_KEY);
    }

    /** A file that fails to parse is logged and left out. */
    private synchronized void readState() {
        stateId = currentStateId();
        List<IdpConfiguration> read = new ArrayList<>();
        File[] directories = getProvidersDirectory().listFiles(child -> new File(child, CONFIG_FILE).isFile());
        for (File directory : directories == null ? new File[0] : directories) {
            File file = new File(directory, CONFIG_FILE);
            try (InputStream is = Files.newInputStream(file.toPath())) {
                read.add(jsonWrapper.objectReader().readValue(is, IdpConfiguration.class));
            } catch (Exception e) {
                log.error("Exception parsing json file for identity provider config: " + file.getAbsolutePath(), e);
            }
        }
        identityProviders = Collections.unmodifiableList(read);
    }
}
