/*
 * The credential intercepts behind the licence check, through RequestInterceptor on the plug-in
 * wiring over the stand-in host: API tokens (and the REST API restricted to them), the trusted
 * header's username, and OAuth resource-server JWTs checked against keys this test publishes as
 * JWKS on localhost.
 */
package org.obredor.atlaskerb.intercept.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.intercept.model.Intercept;
import org.obredor.atlaskerb.intercept.model.InterceptResult;
import org.obredor.atlaskerb.resourceserver.config.ResourceServerConfManager;
import org.obredor.atlaskerb.resourceserver.config.model.OAuthResourceServer;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.StandinHost;

/**
 * The host, the JWKS server and the signing key are shared by all tests. The header-username
 * settings and both resource-server configurations are set once in start(), while the API-token
 * settings are put in the test that uses them.
 */
class CredentialInterceptsTest {

    /**
     * Only compared with the iss claim of the signed tokens; the keys themselves come from the
     * local JWKS server, not from this address.
     */
    private static final String ISSUER = "https://issuer.example.test";

    private static StandinHost host;
    private static HttpServer jwks;
    private static RSAKey key;
    private static BehindTheLicence behindTheLicence;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        host = StandinHost.start(StandinHost.Settings.fromSystemProperties().home(home).ports(0, 0));
        behindTheLicence = new BehindTheLicence(host);
        PluginSettings settings = host.pluginSettings().createGlobalSettings();
        settings.put(PluginKey.wrapKeyWithPrefixForPluginSettings("usernameFromHeaderName"), "X-Remote-User");
        settings.put(PluginKey.wrapKeyWithPrefixForPluginSettings("headerUsernameIpUnblockedList"), "10.0.0.9, 127.0.0.1");

        // A 2048-bit RSA key with key id k1. Only its public half is published, and the private
        // half signs the accepted tokens.
        key = new RSAKeyGenerator(2048).keyID("k1").generate();
        byte[] keys = new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 binds a free port, and backlog 0 lets the system choose its default queue length.
        jwks = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every request to /jwks gets the same JSON key set. The length is sent in the headers
        // before the body so the client reads exactly keys.length bytes.
        jwks.createContext("/jwks", exchange -> {
            exchange.sendResponseHeaders(200, keys.length);
            exchange.getResponseBody().write(keys);
            exchange.close();
        });
        jwks.start();
        // Built from the port actually bound, since it is only known after create().
        String jwksUrl = "http://localhost:" + jwks.getAddress().getPort() + "/jwks";
        ResourceServerConfManager servers = host.getBean(ResourceServerConfManager.class);
        servers.addOAuthResourceServerConfiguration(new OAuthResourceServer("byclient", true, ISSUER, jwksUrl, "client-a", null, null));
        servers.addOAuthResourceServerConfiguration(new OAuthResourceServer("byclaim", true, ISSUER, jwksUrl, "client-b", "api://claim", null));
    }

    @AfterAll
    static void stop() {
        // stop(0) closes the JWKS server at once, without waiting for exchanges to finish.
        jwks.stop(0);
        host.stop();
    }

    /**
     * A vavr List is used to prepend the single intercept and is then turned back into a
     * java.util.List. Each call gets a new response so that no output carries over.
     */
    private static InterceptResult afterLicence(MockHttpServletRequest req) {
        // REQUIRE_API_TOKEN_FOR_REST_API_ACCESS stands before LICENSE; it runs here as well.
        return behindTheLicence.intercept(req, new MockHttpServletResponse(),
                io.vavr.collection.List.of(Intercept.REQUIRE_API_TOKEN_FOR_REST_API_ACCESS)
                        .appendAll(BehindTheLicence.AFTER_LICENCE).asJava());
    }

    private static String result(InterceptResult result) {
        // Flattens a result into "TYPE METHOD NAME" for one-line asserts. A missing auth method
        // prints as "null" through string concatenation, and a missing principal as "-", for
        // example "PASS_DOWN_FILTER_CHAIN null -".
        return result.getType() + " " + result.getAuthMethod() + " " + result.getMaybePrincipal().map(p -> p.getName()).getOrElse("-");
    }

    private static MockHttpServletRequest rest(String remoteAddr) {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/rest/api/1.0/projects");
        req.setServletPath("/rest/api/1.0/projects");
        req.setRemoteAddr(remoteAddr);
        return req;
    }

    /**
     * Always puts key id k1 in the header, whatever key signs the token, so a token signed by
     * another key must be refused by its signature and not by a key lookup miss. Expiry is now
     * plus expiresInSeconds × 1000 ms, so -300 gives a token that expired five minutes ago.
     */
    private static String bearer(RSAKey signer, String issuer, String audience, long expiresInSeconds) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                new JWTClaimsSet.Builder().issuer(issuer).subject("alice").audience(audience)
                        .expirationTime(new Date(System.currentTimeMillis() + expiresInSeconds * 1000)).build());
        jwt.sign(new RSASSASigner(signer));
        return "Bearer " + jwt.serialize();
    }

    /**
     * Logs the user into the product on a request to the token servlet, so the token is created
     * for that user. It then adds the name and duration parameters the service reads. get()
     * throws, and the test fails, if no token was created.
     */
    private static String token(String username) {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/plugins/servlet/atlaskerb/api-tokens-user");
        host.getBean(HostAppFactory.class).getInstance().authenticateWithProduct(HttpServletRequestFacade.of(req),
                HttpServletResponseFacade.of(new MockHttpServletResponse()), host.users().getUserByName(username));
        req.addParameter("tokenName", "integration");
        req.addParameter("tokenDuration", "1");
        return host.getBean(ApiTokenService.class).createAndPersistToken(HttpServletRequestFacade.of(req)).get();
    }

    private static MockHttpServletRequest basic(String username, String password) {
        MockHttpServletRequest req = rest("192.0.2.7");
        // Builds the Basic header from "username:password" in base64, the form in which an API
        // token is sent as the password.
        req.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return req;
    }

    @Test
    void apiTokenLogsItsOwnerInAndTheRestApiCanBeRestrictedToTokens() throws Exception {
        PluginSettings settings = host.pluginSettings().createGlobalSettings();
        // Turns API tokens on before any are created or checked.
        settings.put(PluginKey.wrapKeyWithPrefixForPluginSettings("apiTokensEnabled"), "true");
        String bobs = token("bob");
        String expired = token("carol");
        String tokensKey = PluginKey.wrapKeyWithPrefixForPluginSettings("apiTokens");
        // Tokens are kept as a JSON array under "apiTokens". The test takes entry 1 to be the
        // second token created, carol's, and moves its expiry one second into the past.
        JSONArray tokens = new JSONArray((String) settings.get(tokensKey));
        tokens.getJSONObject(1).put("expires", System.currentTimeMillis() - 1000);
        settings.put(tokensKey, tokens.toString());

        // A valid token used as its owner's Basic password logs that user in with method
        // API_TOKEN.
        InterceptResult loggedIn = afterLicence(basic("bob", bobs));
        assertEquals("LOGIN_SUCCESS API_TOKEN bob", result(loggedIn));
        MockHttpServletRequest passed = rest("192.0.2.7");
        // The logged-in result is run as a filter. The chain copies the Authorization header it
        // receives into an attribute, and the null assert shows the token header is not passed on
        // down the chain.
        loggedIn.doFilter(HttpServletRequestFacade.of(basic("bob", bobs)), HttpServletResponseFacade.of(new MockHttpServletResponse()),
                new FilterChainFacade((request, response) -> passed.setAttribute("authorization",
                        ((javax.servlet.http.HttpServletRequest) request).getHeader("Authorization"))));
        assertNull(passed.getAttribute("authorization"));
        // The product's login behind the token keeps the count of bob's failed password attempts.
        HostApp hostApp = host.getBean(HostAppFactory.class).getInstance();
        Principal bob = host.users().getUserByName("bob");
        // One wrong password through the directory first, so the count read next is the baseline
        // that finishing a token login must leave unchanged.
        host.crowd().authenticate("bob", "wrong");
        int failed = hostApp.getFailedLoginAttempts(bob).get();
        // Runs the intercepts again on a new request and hands the result to the main filter's
        // private finishing step, as a real request would go.
        behindTheLicence.finishLogin(basic("bob", bobs), afterLicence(basic("bob", bobs)));
        assertEquals(failed, hostApp.getFailedLoginAttempts(bob).get());

        // An expired token, another user's token and an ordinary password all pass down the chain
        // with no principal and no auth method.
        assertEquals("PASS_DOWN_FILTER_CHAIN null -", result(afterLicence(basic("carol", expired))));
        assertEquals("PASS_DOWN_FILTER_CHAIN null -", result(afterLicence(basic("alice", bobs))));
        assertEquals("PASS_DOWN_FILTER_CHAIN null -", result(afterLicence(basic("bob", "bob-pass"))));

        // With the REST API restricted to tokens, an ordinary password on a REST path is blocked
        // while a valid token still logs in. The setting is removed in finally so the other tests
        // see it unset.
        settings.put(PluginKey.wrapKeyWithPrefixForPluginSettings("restApiRestrictedToApiTokens"), "true");
        try {
            assertEquals("BLOCK_REST_REQUEST null -", result(afterLicence(basic("bob", "bob-pass"))));
            assertEquals("LOGIN_SUCCESS API_TOKEN bob", result(afterLicence(basic("bob", bobs))));
        } finally {
            settings.remove(PluginKey.wrapKeyWithPrefixForPluginSettings("restApiRestrictedToApiTokens"));
        }
    }

    @Test
    void headerUsernameIsTakenFromAnAllowedAddressOnly() {
        MockHttpServletRequest allowed = rest("127.0.0.1");
        allowed.addHeader("X-Remote-User", "bob");
        assertEquals("LOGIN_SUCCESS USERNAME_FROM_HEADER bob", result(afterLicence(allowed)));

        MockHttpServletRequest other = rest("192.0.2.7");
        other.addHeader("X-Remote-User", "bob");
        assertEquals("PASS_DOWN_FILTER_CHAIN null -", result(afterLicence(other)));

        // An allowed address with a username the host does not know fails the login, with the
        // method still set but no principal.
        MockHttpServletRequest unknown = rest("127.0.0.1");
        unknown.addHeader("X-Remote-User", "nobody");
        assertEquals("LOGIN_FAILED USERNAME_FROM_HEADER -", result(afterLicence(unknown)));
    }

    @Test
    void resourceServerTokenLogsItsUserInWhenItChecksOut() throws Exception {
        // Each audience matches one of the two configurations, and the subject claim becomes the
        // logged-in user.
        for (String audience : new String[]{"client-a", "api://claim"}) {
            MockHttpServletRequest req = rest("192.0.2.7");
            req.addHeader("Authorization", bearer(key, ISSUER, audience, 300));
            assertEquals("LOGIN_SUCCESS " + AuthMethod.RESOURCE_SERVER_JWT_AUTH + " alice", result(afterLicence(req)));
        }
        // Four refusals: a different key carrying the same key id, a foreign issuer, a token
        // expired 300 s ago and an audience no configuration names. Each one gives LOGIN_FAILED
        // for the JWT method.
        String[] refused = {
                bearer(new RSAKeyGenerator(2048).keyID("k1").generate(), ISSUER, "client-a", 300),
                bearer(key, "https://other.example.test", "client-a", 300),
                bearer(key, ISSUER, "client-a", -300),
                bearer(key, ISSUER, "unknown-audience", 300)};
        for (String authorization : refused) {
            MockHttpServletRequest req = rest("192.0.2.7");
            req.addHeader("Authorization", authorization);
            assertEquals("LOGIN_FAILED RESOURCE_SERVER_JWT_AUTH -", result(afterLicence(req)));
        }
    }
}
