/*
 * The OAuth resource-server configurations as the plug-in wiring keeps them in the stand-in host:
 * adding, reading, updating and removing them, a second manager over the same settings and home,
 * restoring the settings, and telling which requests carry a resource server's token.
 */
package org.obredor.atlaskerb.resourceserver.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.config.ConfigNameSpaces.ConfigSubset;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.resourceserver.config.model.OAuthResourceServer;
import org.obredor.atlaskerb.resourceserver.config.model.dto.OAuthResourceServerUiRepresentation;
import org.obredor.atlaskerb.resourceserver.config.model.mapper.OAuthResourceServerConfigMapper;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.StandinHost;

/**
 * Tests share one host and one wired manager. Each test starts with no configurations, and the
 * second managers made here see the same settings and home directory.
 */
class ResourceServerConfManagerTest {

    private static StandinHost host;
    private static HostApp hostApp;
    private static ResourceServerConfManager manager;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        host = StandinHost.start(StandinHost.Settings.fromSystemProperties().home(home).ports(0, 0));
        // The host app is used for the home directory where the files are kept and to check
        // whether any resource server is enabled.
        hostApp = host.getBean(HostAppFactory.class).getInstance();
        manager = host.getBean(ResourceServerConfManager.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @BeforeEach
    void removeAll() {
        // Each id is removed through the manager, so its file and the shared state are both
        // updated.
        manager.getResourceServers().forEach(server -> manager.removeOAuthResourceServerConfiguration(server.getId()));
        // Reads the files under the last state id, so a file placed by hand stays unseen until it moves.
        manager.getResourceServers();
    }

    /**
     * The arguments are, in order: issuer, JWKS URL, client id "client-"+id, no custom audience
     * value, and the fallback token scheme.
     */
    private static OAuthResourceServer server(String id, boolean enabled, String fallbackScheme) {
        return new OAuthResourceServer(id, enabled, "https://as.example.test", "https://as.example.test/jwks",
                "client-" + id, null, fallbackScheme);
    }

    /**
     * This builds a new manager from the same beans, rather than the wired one. It shares nothing
     * with the wired manager except plug-in settings and files.
     */
    private static ResourceServerConfManager secondManager() {
        return new ResourceServerConfManager(host.getBean(ApplicationProperties.class), host.pluginSettings(),
                host.getBean(PluginLicenseManager.class), host.getBean(JsonWrapper.class),
                host.getBean(HostAppFactory.class), host.getBean(OAuthResourceServerConfigMapper.class));
    }

    /** Places a configuration file the way an administrator would, without the manager. */
    private static void placeFile(String id) throws Exception {
        // The file holds an id, enabled, issuer and the client id "placed", but no JWKS URL.
        FileUtils.writeStringToFile(new File(hostApp.getHomeDirectory(), "resource_server/" + id + "/oauth_resource_server.json"),
                "{\"id\":\"" + id + "\",\"enabled\":true,\"issuer\":\"https://as.example.test\",\"clientId\":\"placed\"}",
                StandardCharsets.UTF_8);
    }

    @Test
    void configurationsAreAddedReadUpdatedAndRemoved() throws Exception {
        // nextId gives a 20-character id that passes isValidId.
        String first = manager.nextId();
        assertTrue(ResourceServerConfManager.isValidId(first));
        assertEquals(20, first.length());
        manager.addOAuthResourceServerConfiguration(server(first, true, null));
        manager.addOAuthResourceServerConfiguration(new OAuthResourceServer("second", false, "https://other.test",
                null, "api", "aud-value", "JWT"));

        OAuthResourceServer read = manager.getResourceServerConfigById(first);
        assertEquals("client-" + first, read.getClientId());
        assertEquals("https://as.example.test/jwks", read.getJwksUrl());
        OAuthResourceServerUiRepresentation ui = manager.getResourceServerConfigByIdForUi("second");
        assertEquals("aud-value", ui.getCustomAudienceClaimValue());
        // A null JWKS URL is shown to the UI as "".
        assertEquals("", ui.getJwksUrl());
        assertFalse(ui.isEnabled());
        assertNull(manager.getResourceServerConfigByIdForUi("unknown"));
        // Only the first configuration is enabled, so the count is 1 and the host app reports a
        // resource server as enabled.
        assertEquals(1, manager.countActiveResourceServers());
        assertTrue(hostApp.isAnyResourceServerEnabled());

        // An update replaces the whole configuration. "second" becomes enabled and gets the client
        // id "client-second", so the count rises to 2.
        manager.updateOAuthResourceServerConfiguration(server("second", true, "JWT"));
        assertEquals(2, manager.countActiveResourceServers());
        assertEquals("client-second", manager.getResourceServerConfigById("second").getClientId());

        // An id holding "../", an unknown id and a blank id each return false.
        assertFalse(manager.removeOAuthResourceServerConfiguration("../second"));
        assertFalse(manager.removeOAuthResourceServerConfiguration("unknown"));
        assertFalse(manager.removeOAuthResourceServerConfiguration(" "));
        assertTrue(manager.removeOAuthResourceServerConfiguration(first));
        assertNull(manager.getResourceServerConfigById(first));
        // Removing a configuration deletes its whole directory under "resource_server", not just
        // the JSON file.
        assertFalse(new File(hostApp.getHomeDirectory(), "resource_server/" + first).exists());
        assertEquals(1, manager.getResourceServers().size());

        manager.updateOAuthResourceServerConfiguration(server("second", false, "JWT"));
        // Disabling the last enabled configuration turns the host app's flag off.
        assertFalse(hostApp.isAnyResourceServerEnabled());
    }

    @Test
    void aSecondManagerSeesChangesOnceTheStateIdMovesAndReadsPlacedFilesAtStart() throws Exception {
        ResourceServerConfManager second = secondManager();
        manager.addOAuthResourceServerConfiguration(server("shared", true, null));
        // The second manager sees the addition, since the add moves the shared state id.
        assertEquals("client-shared", second.getResourceServerConfigById("shared").getClientId());

        placeFile("placed");
        // The placed file did not move the state id, so the existing second manager still does not
        // see it. A new manager reads it at start.
        assertNull(second.getResourceServerConfigById("placed"));
        assertEquals("placed", secondManager().getResourceServerConfigById("placed").getClientId());
        // The removal moves the state id. second then reads the files again, which drops "shared"
        // and picks up "placed".
        manager.removeOAuthResourceServerConfiguration("shared");
        assertNull(second.getResourceServerConfigById("shared"));
        assertEquals("placed", second.getResourceServerConfigById("placed").getClientId());
    }

    @Test
    void aFileWithoutAValidIdEmptiesTheListUntilItIsMended() throws Exception {
        manager.addOAuthResourceServerConfiguration(server("kept", true, null));
        // The id "no good" holds a space, which makes it invalid.
        FileUtils.writeStringToFile(new File(hostApp.getHomeDirectory(), "resource_server/bad/oauth_resource_server.json"),
                "{\"id\":\"no good\"}", StandardCharsets.UTF_8);
        manager.restoreSettings(new Properties(), Set.of(ConfigSubset.OAUTH_RESOURCE_SERVER));
        // One bad file empties the whole list, "kept" included.
        assertTrue(manager.getResourceServers().isEmpty());

        // The same path is written over with the valid id "bad", so the reload then finds both
        // "kept" and "bad".
        placeFile("bad");
        manager.restoreSettings(new Properties(), Set.of(ConfigSubset.OAUTH_RESOURCE_SERVER));
        assertEquals(2, manager.getResourceServers().size());
    }

    @Test
    void restoreReloadsTheFilesOnlyForItsSubset() throws Exception {
        placeFile("restored");
        String stateKey = ResourceServerConfManager.RESOURCE_SERVER_CONFIG_KEYS.RESOURCE_SERVER_STATE_ID.getKey();
        Properties props = new Properties();
        props.setProperty(stateKey, "from-backup");

        // An empty subset and a null subset both leave the files unread, so the placed file stays
        // unseen.
        manager.restoreSettings(props, Collections.emptySet());
        manager.restoreSettings(props, null);
        assertNull(manager.getResourceServerConfigById("restored"));

        manager.restoreSettings(props, Set.of(ConfigSubset.OAUTH_RESOURCE_SERVER));
        assertEquals("placed", manager.getResourceServerConfigById("restored").getClientId());
        // After the restore, the stored state id is not the backup's "from-backup".
        assertFalse("from-backup".equals(host.pluginSettings().createGlobalSettings().get(stateKey)));
        // The subset maps to the directory name "resource_server", and an empty subset maps to no
        // names.
        assertEquals(Set.of("resource_server"),
                ResourceServerConfManager.getFileNamesFromConfigSubset(Set.of(ConfigSubset.OAUTH_RESOURCE_SERVER)));
        assertTrue(ResourceServerConfManager.getFileNamesFromConfigSubset(Collections.emptySet()).isEmpty());
    }

    @Test
    void authorizationHeadersForResourceServers() throws Exception {
        // Only "on" is enabled, with the fallback scheme "JWT". The "Token" scheme belongs to the
        // disabled "off" and must not count.
        manager.addOAuthResourceServerConfiguration(server("on", true, "JWT"));
        manager.addOAuthResourceServerConfiguration(server("off", false, "Token"));

        assertFalse(hasHeader());
        assertFalse(hasHeader("Basic YWxpY2U6cHc="));
        // A Bearer token of dot-separated parts counts even without a matching fallback scheme.
        assertTrue(hasHeader("Bearer eyJhbGciOiJSUzI1NiJ9.eyJzdWIiOiJhbGljZSJ9.c2ln"));
        // With several Authorization headers, one match is enough, and the scheme word is matched
        // without regard to case.
        assertTrue(hasHeader("Basic YWxpY2U6cHc=", "bearer eyJhbGciOiJub25lIn0.eyJ9."));
        // A Bearer token without dot-separated parts does not count.
        assertFalse(hasHeader("Bearer an-api-token"));
        // The enabled server's fallback scheme counts for any non-empty token, again without
        // regard to case.
        assertTrue(hasHeader("jwt opaque-token"));
        assertFalse(hasHeader("JWT "));
        // An empty token, or a scheme with no space before the token, does not match.
        assertFalse(hasHeader("JWTopaque"));
        // A disabled server's fallback scheme is ignored.
        assertFalse(hasHeader("Token opaque-token"));
    }

    private static boolean hasHeader(String... values) {
        MockHttpServletRequest req = new MockHttpServletRequest();
        // Each value is added as a separate Authorization header on the same request.
        for (String value : values) {
            req.addHeader("Authorization", value);
        }
        return manager.requestHasAuthorizationHeaderForResourceServer(HttpServletRequestFacade.of(req));
    }
}
