/*
 * The scheduled SAML metadata refresh, run through runJob on the runner the plug-in wiring makes,
 * against IdP metadata this test serves on localhost over HTTPS (with a self-signed certificate)
 * and over plain http.
 */
package org.obredor.atlaskerb.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.utils.JsonWrapper;

import standin.SelfSignedCertificate;
import standin.StandinHost;

/**
 * The scheduler is stopped and every test calls runJob itself. Each test starts by disabling the
 * IdPs earlier tests saved, so the run messages count only its own IdPs.
 */
class UpdateCertMetadataJobRunnerTest {

    /**
     * %s takes the Base64 of the served signing certificate. The metadata gives an entity id, a
     * POST-binding SSO URL and a redirect-binding SLO URL, and each test checks these values after
     * a refresh.
     */
    private static final String METADATA = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
            + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"https://idp.example.test/entity\">"
            + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>%s</ds:X509Certificate>"
            + "</ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
            + "<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"https://idp.example.test/slo\"/>"
            + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"https://idp.example.test/sso\"/>"
            + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    /**
     * Entity metadata with no IdP SSO descriptor, served only on the path "/bare".
     */
    private static final byte[] BARE_METADATA = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"https://bare.example.test\"/>"
            .getBytes(StandardCharsets.UTF_8);

    private static StandinHost host;
    private static HttpsServer https;
    private static HttpServer http;
    private static SelfSignedCertificate certificate;
    private static byte[] signingCert;
    private static IdpConfManager idpConfManager;
    private static UpdateCertMetadataJobRunner runner;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        // The host gets its own subdirectory so the keystore file written below can sit beside it
        // in the same temporary directory.
        host = StandinHost.start(StandinHost.Settings.fromSystemProperties().home(home.resolve("host")).ports(0, 0));
        // The test runs the job itself; a scheduled run alongside would race with its changes.
        host.scheduler().shutdown();
        idpConfManager = host.getBean(IdpConfManager.class);
        runner = host.getBean(UpdateCertMetadataJobRunner.class);

        certificate = SelfSignedCertificate.make(home.resolve("metadata.p12"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(certificate.keyStore)) {
            keyStore.load(in, certificate.password.toCharArray());
        }
        // These are the DER bytes of the certificate under the alias "standin". A refresh must
        // store exactly these bytes as the IdP's signing certificate.
        signingCert = keyStore.getCertificate("standin").getEncoded();
        byte[] metadata = String.format(METADATA, Base64.getEncoder().encodeToString(signingCert)).getBytes(StandardCharsets.UTF_8);

        // The key managers give the HTTPS server its self-signed certificate. No trust managers
        // are passed, so the server asks for no client certificate.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, certificate.password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which is read back later through getAddress.
        https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Both servers get the same handler: "/bare" serves the bare metadata and any other path
        // serves the full metadata.
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", exchange -> {
                byte[] body = exchange.getRequestURI().getPath().equals("/bare") ? BARE_METADATA : metadata;
                // The exact body length is sent as the content length, and the exchange is closed
                // after the write.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
    }

    @AfterAll
    static void stop() {
        // Stopping with delay 0 closes the servers at once instead of waiting for open exchanges.
        https.stop(0);
        http.stop(0);
        host.stop();
    }

    /** Saves an IdP configuration from its stored JSON form; earlier test IdPs are disabled first. */
    private static void saveOnly(String... jsons) throws Exception {
        // Each stored IdP is saved again as a minimal disabled SAML entry with the same id, so it
        // takes no part in the next runJob.
        for (IdpConfiguration idp : idpConfManager.getIdentityProviders()) {
            idpConfManager.updateIdpConfiguration(host.getBean(JsonWrapper.class).objectReader()
                    .readValue("{\"type\":\"saml\",\"id\":\"" + idp.getId() + "\",\"enabled\":false}", IdpConfiguration.class));
        }
        for (String json : jsons) {
            // The JSON is read with the plug-in's own reader, so "type":"saml" selects the SAML
            // configuration class.
            idpConfManager.updateIdpConfiguration(host.getBean(JsonWrapper.class).objectReader().readValue(json, IdpConfiguration.class));
        }
    }

    /**
     * signingCerts is put into the JSON array as given, so callers pass quoted Base64 strings, or
     * "" for an empty list.
     */
    private static String idp(String id, String metadataUrl, String fingerprint, boolean autoRefresh, String signingCerts) {
        return "{\"type\":\"saml\",\"id\":\"" + id + "\",\"name\":\"IdP " + id + "\",\"enabled\":true,\"metadataUrl\":\""
                + metadataUrl + "\",\"tlsFingerprint\":\"" + fingerprint + "\",\"autoRefreshMetadataEnabled\":" + autoRefresh
                + ",\"signingCerts\":[" + signingCerts + "]}";
    }

    private static SamlIdpConfiguration stored(String id) {
        // The cast holds because idp always writes "type":"saml".
        return (SamlIdpConfiguration) idpConfManager.getIdentityProviderById(id);
    }

    private static String httpsUrl() {
        // The path is "/metadata", which gets the full metadata; replacing it with "/bare" selects
        // the bare one.
        return "https://localhost:" + https.getAddress().getPort() + "/metadata";
    }

    @Test
    void refreshTakesTheMetadataOverPinnedTlsAndRefusesAWrongPin() throws Exception {
        // Both IdPs fetch the same URL. Only "good" pins the served certificate's SHA-1
        // fingerprint, while "wrong" pins a different one.
        saveOnly(idp("good", httpsUrl(), certificate.sha1Fingerprint, true, ""),
                idp("wrong", httpsUrl(), "00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33", true, ""));

        // Only the failed IdP is named, as "name (id)". The successful one adds nothing to the
        // failure message.
        assertEquals("Failed to update SAML metadata for IdP(s): [IdP wrong (wrong)]", runner.runJob(null).getMessage());

        SamlIdpConfiguration good = stored("good");
        assertEquals("https://idp.example.test/sso", good.getIdpURL());
        assertTrue(good.isUsePostBinding());
        assertEquals("https://idp.example.test/slo", good.getSingleLogoutServiceURL());
        assertEquals(1, good.getSigningCerts().size());
        assertArrayEquals(signingCert, good.getSigningCerts().get(0));
        assertEquals("https://idp.example.test/entity", good.getIdpEntityId());
        // The IdP that failed keeps its old empty fields; nothing from the metadata is written to
        // it.
        assertNull(stored("wrong").getIdpURL());
        assertNull(stored("wrong").getIdpEntityId());

        saveOnly(idp("good2", httpsUrl(), certificate.sha1Fingerprint, true, ""));
        // "good" is now disabled, so the count is 1 and covers "good2" alone.
        assertEquals("Successfully updated SAML metadata for 1 IdP(s)", runner.runJob(null).getMessage());

        // Metadata without an IdP SSO descriptor fails its IdP alone.
        saveOnly(idp("bare", httpsUrl().replace("/metadata", "/bare"), certificate.sha1Fingerprint, true, ""),
                idp("good3", httpsUrl(), certificate.sha1Fingerprint, true, ""));
        assertEquals("Failed to update SAML metadata for IdP(s): [IdP bare (bare)]", runner.runJob(null).getMessage());
        // One failing IdP does not stop the run: "good3" is still refreshed in the same pass.
        assertEquals("https://idp.example.test/sso", stored("good3").getIdpURL());
    }

    @Test
    void plainHttpMetadataNeedsTheDarkFeature() throws Exception {
        String httpUrl = "http://localhost:" + http.getAddress().getPort() + "/metadata";
        // A plain-http URL has no TLS, so the fingerprint is left empty.
        saveOnly(idp("plain", httpUrl, "", true, ""));
        assertEquals("Failed to update SAML metadata for IdP(s): [IdP plain (plain)]", runner.runJob(null).getMessage());
        assertNull(stored("plain").getIdpURL());

        String allowHttp = PluginKey.wrapKeyWithPrefixForPluginSettings("allowHttpSamlMetadata");
        // The allowHttpSamlMetadata setting lifts the http refusal. The finally block removes it
        // so it cannot reach the other test.
        host.pluginSettings().createGlobalSettings().put(allowHttp, "true");
        try {
            assertEquals("Successfully updated SAML metadata for 1 IdP(s)", runner.runJob(null).getMessage());
            assertEquals("https://idp.example.test/sso", stored("plain").getIdpURL());
        } finally {
            host.pluginSettings().createGlobalSettings().remove(allowHttp);
        }
    }

    @Test
    void missingEntityIdIsStoredOnlyWhenTheMetadataListsAStoredSigningCertificate() throws Exception {
        // "trusts" stores the served certificate, and "stranger" stores bytes that match no
        // certificate in the metadata.
        String trusted = "\"" + Base64.getEncoder().encodeToString(signingCert) + "\"";
        String other = "\"" + Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}) + "\"";
        // Both IdPs have auto-refresh off, so the run does not refresh their metadata.
        saveOnly(idp("trusts", httpsUrl(), certificate.sha1Fingerprint, false, trusted),
                idp("stranger", httpsUrl(), certificate.sha1Fingerprint, false, other));

        // With no auto-refresh IdPs the run message is empty, yet the missing entity ids are still
        // handled.
        assertEquals("", runner.runJob(null).getMessage());

        assertEquals("https://idp.example.test/entity", stored("trusts").getIdpEntityId());
        // Only the entity id is taken; the SSO URL stays null because no refresh ran.
        assertNull(stored("trusts").getIdpURL());
        // The metadata lists no certificate that "stranger" stores, so its entity id is left
        // missing.
        assertNull(stored("stranger").getIdpEntityId());
        // Calling the entity-id step directly after the run gives an empty result.
        assertFalse(runner.storeMissingEntityIdsFromMetadata().nonEmpty());
    }
}
