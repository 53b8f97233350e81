/*
 * BitbucketHostApp as HostAppFactory makes it in the stand-in host, whose class loaders give it
 * the host's internal classes: require-login mappings, login requests, the host's login dispatch,
 * the JSON login password, the product login, failed-attempt counts and the version rules.
 */
package org.obredor.atlaskerb.hostapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.stash.internal.spring.security.AuthenticatedUserState;
import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;
import com.kantegasso.servlet.http.StatusPreservableHeaderAwareResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.PluginKey;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.StandinHost;

/**
 * One host is started for the whole class and shared by every test, so tests that change plugin
 * settings or the host's version put the old value back in a finally block before the next test
 * can see it.
 */
class BitbucketHostAppTest {

    /**
     * Started once in start() and stopped in stop(); all the host app's answers come from this
     * running host's beans and settings.
     */
    private static StandinHost host;
    /**
     * Kept as a field so that the version test can change settings.version on the running host and
     * restore it afterwards.
     */
    private static StandinHost.Settings settings;
    /**
     * The cast throws ClassCastException in start() if the factory returns another HostApp, and
     * the whole class then fails before any test runs.
     */
    private static BitbucketHostApp hostApp;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        // Ports 0, 0 let the operating system pick free ports, and the JUnit temp directory gives
        // each run an empty home.
        settings = StandinHost.Settings.fromSystemProperties().home(home).ports(0, 0);
        host = StandinHost.start(settings);
        hostApp = (BitbucketHostApp) host.getBean(HostAppFactory.class).getInstance();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Sets both the URI and the servlet path to the same value, so the result does not depend on
     * which of the two the host app reads. The query goes in as a raw string only;
     * MockHttpServletRequest does not parse it into parameters, so any query check here has to
     * read getQueryString().
     */
    private static MockHttpServletRequest request(String method, String path, String query) {
        MockHttpServletRequest req = new MockHttpServletRequest(method, path);
        req.setServletPath(path);
        req.setQueryString(query);
        return req;
    }

    private static HttpServletRequestFacade facade(MockHttpServletRequest req) {
        return HttpServletRequestFacade.of(req);
    }

    @Test
    void requireLoginCoversProjectsAndPublicReposOnly() {
        // Both /projects and paths below it count as require-login pages.
        assertTrue(hostApp.isForceLoginRequestMapped(facade(request("GET", "/projects/X", null))));
        assertTrue(hostApp.isForceLoginRequestMapped(facade(request("GET", "/projects", null))));
        // visibility=PUBLIC is found even when it is not the first pair in the query. A bare
        // "visibility" with no value, or no query at all, leaves /repos unmapped.
        assertTrue(hostApp.isForceLoginRequestMapped(facade(request("GET", "/repos", "a=1&visibility=PUBLIC"))));
        assertFalse(hostApp.isForceLoginRequestMapped(facade(request("GET", "/repos", null))));
        assertFalse(hostApp.isForceLoginRequestMapped(facade(request("GET", "/repos", "visibility"))));
        assertFalse(hostApp.isForceLoginRequestMapped(facade(request("GET", "/account", null))));
    }

    @Test
    void onlyPostsToTheLoginAddressesAreLoginRequests() {
        // Only a POST to one of these three addresses counts. The same address fetched by GET, or
        // a POST to /login, does not.
        assertTrue(hostApp.isLoginRequest(facade(request("POST", "/j_atl_security_check", null))));
        assertTrue(hostApp.isLoginRequest(facade(request("POST", "/rest/auth/1/session", null))));
        assertTrue(hostApp.isLoginRequest(facade(request("POST", "/websudo", null))));
        assertFalse(hostApp.isLoginRequest(facade(request("GET", "/j_atl_security_check", null))));
        assertFalse(hostApp.isLoginRequest(facade(request("POST", "/login", null))));
    }

    @Test
    void dispatchToLoginPassesRestChallengesScmAndRedirectsPages() throws Exception {
        // A REST path is not answered directly. The request goes on down the chain, and the
        // response the chain receives has been wrapped in StatusPreservableHeaderAwareResponse.
        MockFilterChain rest = new MockFilterChain();
        hostApp.dispatchToLogin(facade(request("GET", "/rest/api/1.0/projects", null)),
                HttpServletResponseFacade.of(new MockHttpServletResponse()), new FilterChainFacade(rest));
        assertInstanceOf(StatusPreservableHeaderAwareResponse.class, rest.getResponse());

        // A git clone path is answered with 401 and a Basic challenge naming the realm.
        MockHttpServletResponse scm = new MockHttpServletResponse();
        HttpServletRequestFacade clone = facade(request("GET", "/scm/p/r.git/info/refs", null));
        hostApp.dispatchToLogin(clone, HttpServletResponseFacade.of(scm), new FilterChainFacade(new MockFilterChain()));
        assertEquals(401, scm.getStatus());
        assertEquals(List.of("Basic realm=\"Atlassian Bitbucket\""), scm.getHeaders("WWW-Authenticate"));
        // Dispatching the same clone again onto the same response adds Negotiate after the
        // existing Basic challenge, rather than a second Basic. This gives the combined challenge
        // list that git clients see.
        hostApp.dispatchToLogin(clone, HttpServletResponseFacade.of(scm), new FilterChainFacade(new MockFilterChain()));
        assertEquals(List.of("Basic realm=\"Atlassian Bitbucket\"", "Negotiate"), scm.getHeaders("WWW-Authenticate"));

        // With requireLogin set to "true", a project page is redirected to /login. The whole path
        // and query go into next, URL-encoded: "/projects/P?x=1&y=2" becomes
        // "%2Fprojects%2FP%3Fx%3D1%26y%3D2".
        String requireLogin = PluginKey.wrapKeyWithPrefixForPluginSettings("requireLogin");
        host.pluginSettings().createGlobalSettings().put(requireLogin, "true");
        try {
            MockHttpServletResponse page = new MockHttpServletResponse();
            hostApp.dispatchToLogin(facade(request("GET", "/projects/P", "x=1&y=2")),
                    HttpServletResponseFacade.of(page), new FilterChainFacade(new MockFilterChain()));
            assertEquals("/login?next=%2Fprojects%2FP%3Fx%3D1%26y%3D2", page.getRedirectedUrl());
        } finally {
            // Removing the key in finally restores the default even if the redirect assertion
            // fails, so the next call and other tests see requireLogin unset.
            host.pluginSettings().createGlobalSettings().remove(requireLogin);
        }
        // With requireLogin unset, the same project page is passed to the chain instead of being
        // redirected.
        MockFilterChain passed = new MockFilterChain();
        hostApp.dispatchToLogin(facade(request("GET", "/projects/P", null)),
                HttpServletResponseFacade.of(new MockHttpServletResponse()), new FilterChainFacade(passed));
        assertNotNull(passed.getRequest());
    }

    @Test
    void passwordComesFromTheJsonBodyWhichStaysReadable() throws Exception {
        // The password is taken from the "password" field of a JSON login body.
        MockHttpServletRequest req = request("POST", "/rest/auth/1/session", null);
        req.setContent("{\"username\":\"alice\",\"password\":\"pw:1\"}".getBytes(StandardCharsets.UTF_8));
        HttpServletRequestFacade facade = facade(req);
        assertEquals("pw:1", hostApp.newGetLoginRequestPassword(facade));
        // Reading the password must not use up the body. The facade's input stream still yields
        // the exact original JSON afterwards, so the host's own login handler can parse it too.
        assertEquals("{\"username\":\"alice\",\"password\":\"pw:1\"}", IOUtils.toString(facade.getInputStream(), StandardCharsets.UTF_8));

        // A JSON body with the older j_password field is also accepted.
        MockHttpServletRequest legacy = request("POST", "/rest/auth/1/session", null);
        legacy.setContent("{\"j_password\":\"old\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("old", hostApp.newGetLoginRequestPassword(facade(legacy)));
        // A form-encoded body that is not JSON gives null rather than an exception.
        MockHttpServletRequest garbage = request("POST", "/rest/auth/1/session", null);
        garbage.setContent("j_password=x".getBytes(StandardCharsets.UTF_8));
        assertNull(hostApp.newGetLoginRequestPassword(facade(garbage)));
    }

    @Test
    void productLoginSetsTheSessionTellsTheHostAndResetsFailedAttempts() {
        // Sets three failed attempts first so that the reset done by the product login can be
        // seen.
        ApplicationUser alice = host.users().getUserByName("alice");
        assertTrue(hostApp.setFailedLoginAttempts(alice, 3).isSuccess());
        assertEquals(3, hostApp.getFailedLoginAttempts(alice).get());

        HttpServletRequestFacade req = facade(request("GET", "/login", null));
        hostApp.authenticateWithProduct(req, HttpServletResponseFacade.of(new MockHttpServletResponse()), alice);

        // The host keeps the login in the session under "__bbs.security.ctx" as an
        // AuthenticatedUserState carrying the user's id.
        AuthenticatedUserState state = (AuthenticatedUserState) req.getSession().getAttribute("__bbs.security.ctx");
        assertEquals(alice.getId(), state.getUserId());
        assertTrue(hostApp.isLoggedIn(req));
        // The product login also records a last-login time in the user's directory attributes and
        // brings the failed-attempt count back to 0.
        assertNotNull(hostApp.getLastLoginMillisFromUserWithAttributes(host.crowd().getUserWithAttributes("alice")));
        assertEquals(0, hostApp.getFailedLoginAttempts(alice).get());

        // invalidateSession ends the login held by this request's session, so isLoggedIn turns
        // false.
        hostApp.invalidateSession(HttpServletResponseFacade.of(new MockHttpServletResponse()), req);
        assertFalse(hostApp.isLoggedIn(req));
        // A user who never failed has no count to read.
        assertTrue(hostApp.getFailedLoginAttempts(host.users().getUserByName("carol")).isFailure());
    }

    @Test
    void versionDecidesLegacyLoginPageAndPlatform() {
        // The host app reads settings.version on the running host, so changing the field changes
        // its answers without a restart. The saved value is put back in finally.
        String version = settings.version;
        try {
            // 8.19.0 keeps the legacy login page as default and maps to platform 6. 9.x maps to 7
            // with no legacy default. 10.0 maps to 8, so a two-digit major version must rank above
            // 9.x, which it would not if versions were compared as text.
            settings.version = "8.19.0";
            assertTrue(hostApp.isLegacyLoginPageDefaultOnCurrentApplicationVersion());
            assertEquals(6, hostApp.getCurrentPlatform());
            settings.version = "9.2";
            assertFalse(hostApp.isLegacyLoginPageDefaultOnCurrentApplicationVersion());
            assertEquals(7, hostApp.getCurrentPlatform());
            settings.version = "9.10.1";
            assertEquals(7, hostApp.getCurrentPlatform());
            settings.version = "10.0";
            assertEquals(8, hostApp.getCurrentPlatform());
        } finally {
            settings.version = version;
        }
    }
}
