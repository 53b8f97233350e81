/*
 * Keeps OAuth resource server configurations as one JSON file per id under a resource_server
 * directory in the host home directory, and serves them from an in-memory snapshot. Every add,
 * update, remove or restore stores a fresh random state id in global plugin settings. Readers go
 * through currentState(), which compares that stored id with the snapshot's id and reparses every
 * file from disk when they differ. The constructor loads the first snapshot before registering the
 * manager with the host app, so lookups, id generation and header checks never see an empty
 * reference.
 */
package org.obredor.atlaskerb.resourceserver.config;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.resourceserver.config.model.OAuthResourceServer;
import org.obredor.atlaskerb.resourceserver.config.model.dto.OAuthResourceServerConfigDTO;
import org.obredor.atlaskerb.resourceserver.config.model.dto.OAuthResourceServerUiRepresentation;
import org.obredor.atlaskerb.resourceserver.config.model.mapper.OAuthResourceServerConfigMapper;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ResourceServerConfManager {

    private final ApplicationProperties applicationProperties;

    private final PluginSettings settings;
    private final PluginLicenseManager licenseManager;
    private final JsonWrapper jsonWrapper;
    private final HostApp hostApp;
    private final OAuthResourceServerConfigMapper configMapper;

    /**
     * Starts null; the constructor fills it before anything reads it, and currentState swaps it
     * with compareAndSet rather than a lock.
     */
    private final AtomicReference<ResourceServerState> state = new AtomicReference<>();

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Shared bound: generated ids are exactly this long and isValidId rejects anything longer.
     */
    private static final int ID_MAX_LENGTH = 20;

    @Inject
    public ResourceServerConfManager(@ComponentImport ApplicationProperties applicationProperties,
                             @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                             @ComponentImport PluginLicenseManager pluginLicenseManager,
                             JsonWrapper jsonWrapper,
                             HostAppFactory hostAppFactory,
                             OAuthResourceServerConfigMapper configMapper
    ) {

        this.applicationProperties = applicationProperties;

        this.settings = pluginSettingsFactory.createGlobalSettings();
        this.licenseManager = pluginLicenseManager;
        this.jsonWrapper = jsonWrapper;
        this.hostApp = hostAppFactory.getInstance();
        this.configMapper = configMapper;

        // Must run before any call reaches currentState, which dereferences the snapshot without a
        // null check.
        readState();

        hostApp.setResourceServerConfManager(this);
    }

    /**
     * Each constant's key is stored with the plugin prefix applied at construction;
     * getKeyWithoutPrefix strips it again, so hasAlias matches the prefixed form and
     * hasNoPrefixAlias the bare one.
     */
    public static enum RESOURCE_SERVER_CONFIG_KEYS {
        RESOURCE_SERVER_STATE_ID("oauthResourceServerStateId")
        ;

        public final String key;
        public final ConfigNameSpaces.ConfigSubset configOption = ConfigNameSpaces.ConfigSubset.OAUTH_RESOURCE_SERVER;

        RESOURCE_SERVER_CONFIG_KEYS(String key) {
            this.key = PluginKey.wrapKeyWithPrefixForPluginSettings(key);
        }

        public final String getKey() {
            return this.key;
        }

        public final String getKeyWithoutPrefix() {
            return PluginKey.stripPluginPrefixForKey(this.key);
        }

        public boolean hasAlias(String alias) {
            return this.key.equals(alias);
        }
        public boolean hasNoPrefixAlias(String alias) {
            return this.getKeyWithoutPrefix().equals(alias);
        }
    }

    /**
     * Draws 20 alphanumeric characters; the filter turns an id already in the snapshot into a
     * failure, and getOrElse then recurses until a free one is drawn. The id is not reserved, so
     * it is only unique against configurations present at the time of the check.
     */
    public String nextId() {
        return Try.<String>of(() -> RandomStringUtils.randomAlphanumeric(ID_MAX_LENGTH))
                .filter(this::isAvailableId)
                .getOrElse(this::nextId);
    }

    private boolean isAvailableId(String id) {
        return getResourceServerConfigById(id) == null;
    }

    // Reloads the configurations from disk when the stored state id no longer matches the cached one
    private ResourceServerState currentState() {
        ResourceServerState cachedState = state.get();
        String currentStateId = currentStateId();

        // A stored id changed by any writer, or a null stored id against a non-null snapshot id,
        // forces a full reparse here.
        if(!cachedState.isCurrent(currentStateId)) {
            ResourceServerState nextState = readState(currentStateId);
            // If another thread replaced the snapshot while this one was parsing, that thread's
            // snapshot wins and the one just read is discarded.
            if(state.compareAndSet(cachedState, nextState)) {
                return nextState;
            } else {
                return state.get();
            }

        } else {
            return cachedState;
        }
    }

    private static String getFilePathForRestore() {
        return "resource_server";
    }

    /**
     * Yields a one-element set containing "resource_server" when the subset includes
     * OAUTH_RESOURCE_SERVER, otherwise an empty set.
     */
    public static Set<String> getFileNamesFromConfigSubset(Set<ConfigNameSpaces.ConfigSubset> configSubset) {
        return configSubset.stream()
                .filter(c -> c == ConfigNameSpaces.ConfigSubset.OAUTH_RESOURCE_SERVER)
                .map(subset -> getFilePathForRestore())
                .collect(Collectors.toSet());
    }

    private File getConfigResourceServerDirectory() {
        return new File(this.hostApp.getHomeDirectory(), "resource_server");
    }

    /**
     * Takes a per-id directory, whereas the overload below takes the id and builds the directory
     * itself.
     */
    private File getConfigFileName(File parentDirectory) {
        return new File(parentDirectory, "oauth_resource_server.json");
    }

    /**
     * The temp file sits in the same directory as the final file, so the move in
     * addOAuthResourceServerConfiguration stays within one directory.
     */
    private File getConfigTempFileName(String id) {
        return new File(getConfigDirectory(id), "temp_oauth_resource_server.json");
    }

    private File getConfigFileName(String id) {
        return new File(getConfigDirectory(id), "oauth_resource_server.json");
    }

    /**
     * Returns false for a blank, malformed or unknown id. Because isValidId allows only
     * alphanumeric characters, the id used as a directory name cannot contain path separators.
     */
    public boolean removeOAuthResourceServerConfiguration(String id) {
        if (StringUtils.isBlank(id)) {
            log.warn("Empty argument 'id' for remove config call");
            return false;
        }

        if (!isValidId(id) || getResourceServerConfigById(id) == null) {
            log.warn("Refusing to remove unknown OAuth resource server configuration");
            return false;
        }

        File fileDirectory = new File(getConfigResourceServerDirectory(), id);
        try {
            FileUtils.deleteDirectory(fileDirectory);
            // Only reached after the directory is gone, so the next read reparses without it; on
            // failure the state id is left unchanged.
            updateStateId();
            return true;
        } catch (IOException e) {
            log.error("Unable to remove config with id {}", id, e);
            return false;
        }
    }

    public Collection<OAuthResourceServer> getResourceServers() {
        return currentState().getResourceServerConfigurations();
    }

    public int countActiveResourceServers() {
        return List.ofAll(getResourceServers())
                .filter(OAuthResourceServer::isEnabled)
                .size();
    }

    public boolean isAnyResourceServersEnabled() {
        return countActiveResourceServers() > 0;
    }

    /**
     * Checks run from cheapest to broadest: no Authorization header at all means false, the
     * plugin's own JWT header means true, otherwise enabled servers' fallback schemes are tried.
     */
    public boolean requestHasAuthorizationHeaderForResourceServer(HttpServletRequestFacade request) {

        if(!OAuthUtils.requestHasAuthorizationHeader(request)) {
            return false;
        }

        if(OAuthUtils.requestHasKssoJwtAuthHeaderForResourceServer(request)) {
            return true;
        }

        return hasFallbackAuthzHeaderOfEnabledResourceServer(request);
    }

    /**
     * Disabled servers and blank fallback headers are skipped, so a server with no fallback scheme
     * never matches here.
     */
    private boolean hasFallbackAuthzHeaderOfEnabledResourceServer(HttpServletRequestFacade request) {
        return getResourceServers().stream()
                .filter(OAuthResourceServer::isEnabled)
                .map(OAuthResourceServer::getFallbackAuthzHeader)
                .filter(StringUtils::isNotBlank)
                .anyMatch(scheme -> OAuthUtils.requestHasAuthorizationScheme(request, scheme));
    }

    /**
     * For example "abc123" passes, while null, "", "a-b" and any 21-character string fail.
     */
    public static boolean isValidId(String id) {
        return Option.of(id)
                .filter(StringUtils::isNotBlank)
                .filter(StringUtils::isAlphanumeric)
                .filter(idStr -> idStr.length() <= ID_MAX_LENGTH)
                .isDefined();
    }

    /**
     * Linear scan of the current snapshot; returns null when nothing matches, which isAvailableId
     * and removeOAuthResourceServerConfiguration rely on.
     */
    public OAuthResourceServer getResourceServerConfigById(String id) {
        for (OAuthResourceServer configuration : getResourceServers()) {
            if (configuration.getId().equals(id)) {
                return configuration;
            }
        }
        return null;
    }

    public OAuthResourceServerUiRepresentation getResourceServerConfigByIdForUi(String id) {
        OAuthResourceServer config = getResourceServerConfigById(id);
        if (config != null) {
            return configMapper.asUiRepresentation(config);
        }
        return null;
    }

    /**
     * Add and update write to the same per-id path; the JSON goes to a temp file first and is then
     * moved over the real file, so readers see either the old or the new complete file.
     * FileUtils.writeStringToFile creates the per-id directory if it is missing.
     */
    public void addOAuthResourceServerConfiguration(OAuthResourceServer config) throws IOException {
        String id = config.getId();
        if(StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("ID not set for OAuthResourceServerConfiguration");
        }

        File tempFile = getConfigTempFileName(id);

        OAuthResourceServerConfigDTO jsonDTO = configMapper.fromJavaConfigToJsonDTO(config);

        FileUtils.writeStringToFile(tempFile, this.jsonWrapper.buildJsonString(jsonDTO), StandardCharsets.UTF_8);

        // A failed move surfaces as an unchecked RuntimeException, in which case updateStateId is
        // skipped and the temp file remains.
        renameFile(tempFile, getConfigFileName(id));
        updateStateId();
    }

    private void renameFile(File sourceFile, File destFile) {
        try {
            Files.move(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same code path as add, so updating an id with no existing file creates it.
     */
    public void updateOAuthResourceServerConfiguration(OAuthResourceServer config) throws IOException {
        addOAuthResourceServerConfiguration(config);
    }

    private File getConfigDirectory(String id) {
        return new File(getConfigResourceServerDirectory(), id);
    }

    /**
     * A missing directory gives an empty list, and only subdirectories holding
     * oauth_resource_server.json are read. A file that fails to parse is logged and skipped, but
     * if mapping any parsed DTO throws, the whole result is an empty list.
     */
    private java.util.List<OAuthResourceServer> parseConfigurationsFromFile() {
        File resourceServerDir = getConfigResourceServerDirectory();

        if (!resourceServerDir.exists()) {
            return Collections.emptyList();
        }

        // listFiles returns null when the path is not a readable directory, handled just below.
        File[] configDirectories = resourceServerDir.listFiles(child -> child.isDirectory() && getConfigFileName(child).exists());
        if (configDirectories == null) {
            return Collections.emptyList();
        }

        java.util.List<OAuthResourceServerConfigDTO> configurations = new ArrayList<>();
        for (File configDirectory : configDirectories) {
            File file = getConfigFileName(configDirectory);
            try (InputStream is = Files.newInputStream(file.toPath())) {
                configurations.add(jsonWrapper.objectReader().readValue(is, OAuthResourceServerConfigDTO.class));
            } catch (Exception e) {
                log.error("Exception parsing json file for OAuth resource server config: " + file.getAbsolutePath(), e);
            }
        }

        try {
            return configurations.stream()
                    .map(configMapper::fromJsonDtoToJavaConfig)
                    .collect(Collectors.toList());
        } catch (ErrorUtils.KssoException e) {
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            log.error("Something went wrong parsing OAuth Resource Server configuration: ", e);
        }

        return Collections.emptyList();
    }

    /**
     * A null option set does nothing. Only the state-id setting is taken from props; it is removed
     * first so a key absent from props leaves it unset.
     */
    public void restoreSettings(Properties props, Set<ConfigNameSpaces.ConfigSubset> configOptions) {
        if (configOptions == null) {
            return;
        }

        if (configOptions.contains(ConfigNameSpaces.ConfigSubset.OAUTH_RESOURCE_SERVER)) {
            for (RESOURCE_SERVER_CONFIG_KEYS keys : RESOURCE_SERVER_CONFIG_KEYS.values()) {
                settings.remove(keys.key);
                String value = props.getProperty(keys.key);
                if (value != null) {
                    settings.put(keys.key, value);
                }
            }
            // The restored value is immediately replaced by a fresh id, and currentState then
            // reloads the snapshot from the files on disk.
            this.updateStateId();
            this.currentState();
        }
    }

    /**
     * Unconditionally reparses the files, unlike currentState, which reloads only when the stored
     * id differs.
     */
    public void readState() {
        this.state.set(readState(currentStateId()));
    }

    /**
     * Null until the first write; ResourceServerState.isCurrent treats null against a null
     * snapshot id as current.
     */
    private String currentStateId() {
        return (String) settings.get(RESOURCE_SERVER_CONFIG_KEYS.RESOURCE_SERVER_STATE_ID.key);
    }

    /**
     * A random UUID makes each write's id differ from every earlier one, so any cached snapshot is
     * seen as stale.
     */
    private void updateStateId() {
        String nextId = UUID.randomUUID().toString();
        settings.put(RESOURCE_SERVER_CONFIG_KEYS.RESOURCE_SERVER_STATE_ID.key, nextId);
    }

    private ResourceServerState readState(String stateId) {
        return new ResourceServerState(stateId, parseConfigurationsFromFile());
    }

    /**
     * Immutable pairing of the state id that was current when the files were read with the
     * configurations parsed at that moment.
     */
    private static class ResourceServerState {
        private final String stateId;
        private final Collection<OAuthResourceServer> resourceServerConfigurations;

        ResourceServerState(String stateId, Collection<OAuthResourceServer> resourceServerConfigurations) {
            this.stateId = stateId;
            this.resourceServerConfigurations = resourceServerConfigurations;
        }

        public String getStateId() {
            return stateId;
        }

        public Collection<OAuthResourceServer> getResourceServerConfigurations() {
            return resourceServerConfigurations;
        }

        /**
         * For example, a snapshot built with id "a" is current for "a" but not for "b" or null.
         */
        boolean isCurrent(String stateId) {
            if(stateId == null) {
                return this.stateId == null;
            } else {
                return stateId.equals(this.stateId);
            }
        }
    }
}
