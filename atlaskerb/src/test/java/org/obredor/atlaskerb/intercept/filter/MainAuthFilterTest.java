/*
 * The main SSO filter in the stand-in host, and behind the licence check its request interceptor
 * and the require-login helpers of the URL-reading condition, all as the plug-in wiring makes them.
 */
package org.obredor.atlaskerb.intercept.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.cache.LastUserAgentsCache;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.intercept.model.InterceptExitCondition;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.StandinHost;

/**
 * Every test here shares one host started once for the class, and they share its global plug-in
 * settings; each setting a test turns on is removed again after that test, so tests can run in any
 * order.
 */
class MainAuthFilterTest {

    private static StandinHost host;
    private static PluginSettings settings;
    private static BehindTheLicence behindTheLicence;
    private static SsoScriptLoginHookUrlReadingCondition condition;
    /**
     * These are the setting keys the tests below set. resetSettings removes each one after every
     * test, so a key added to a test must also be added here.
     */
    private static final List<String> SETTINGS = List.of("requireLogin", "collectUserAgentsEnabled",
            "traditionalLoginPrevented", "traditionalLoginAllowedGroups", "requireLoginExcludedPaths");

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        // The host's home is the JUnit temporary directory for the class, and it is removed once
        // the class ends.
        host = StandinHost.start(StandinHost.Settings.fromSystemProperties().home(home).ports(0, 0));
        // set and resetSettings both pass keys through the same prefix wrapper, so they always
        // write and remove the same entries.
        settings = host.pluginSettings().createGlobalSettings();
        condition = host.getBean(SsoScriptLoginHookUrlReadingCondition.class);
        // The interceptor and the filter are reached only through this object, which is built over
        // the running host.
        behindTheLicence = new BehindTheLicence(host);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @AfterEach
    void resetSettings() {
        SETTINGS.forEach(key -> settings.remove(PluginKey.wrapKeyWithPrefixForPluginSettings(key)));
    }

    private static void set(String key, String value) {
        settings.put(PluginKey.wrapKeyWithPrefixForPluginSettings(key), value);
    }

    /**
     * The servlet path is set to the whole path because the require-login checks read it. A null
     * query means the request has no query string.
     */
    private static MockHttpServletRequest request(String method, String path, String query) {
        MockHttpServletRequest req = new MockHttpServletRequest(method, path);
        req.setServletPath(path);
        req.setQueryString(query);
        return req;
    }

    /**
     * Runs the interceptor at the after-licence stage. The response is thrown away and only the
     * exit type is returned.
     */
    private static InterceptExitCondition afterLicence(MockHttpServletRequest req) {
        return behindTheLicence.intercept(req, new MockHttpServletResponse(), BehindTheLicence.AFTER_LICENCE).getType();
    }

    /**
     * Each call makes a new filter from the host's wiring and initialises it with the given
     * "products" init parameter. The filter's init must run before doFilter.
     */
    private static AtlasKerberosMainAuthFilter filter(String products) {
        AtlasKerberosMainAuthFilter filter = behindTheLicence.filter();
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("products", products);
        filter.init(config);
        return filter;
    }

    /**
     * The old User-Agent is removed first so the cache sees only the given value. MockFilterChain
     * records the request only when the filter hands it on, so a non-null request proves the chain
     * was called.
     */
    private static void pass(AtlasKerberosMainAuthFilter filter, MockHttpServletRequest req, String userAgent) throws Exception {
        req.removeHeader("User-Agent");
        req.addHeader("User-Agent", userAgent);
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(req, new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());
    }

    /**
     * This is a real HTTP GET against the running host, which goes through its filters. Only the
     * body is returned and the status is not checked.
     */
    private static String page(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.baseUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void filterRunsOncePerRequestAgainOnAForwardAndOnlyForItsProducts() throws Exception {
        set("collectUserAgentsEnabled", "true");
        // The cache only collects while collectUserAgentsEnabled is on. Its contents are checked
        // once, after all the passes.
        LastUserAgentsCache userAgents = host.getBean(LastUserAgentsCache.class);
        MockHttpServletRequest req = request("GET", "/login", null);
        AtlasKerberosMainAuthFilter filter = filter("Jira, Bitbucket");
        pass(filter, req, "first");
        // The second pass uses the same request object, and the filter must not run for it again,
        // so "second" is never collected.
        pass(filter, req, "second");
        req.setAttribute("javax.servlet.forward.request_uri", "/account");
        // The forward attribute makes the same request count as a new dispatch, so the filter runs
        // again and collects "forwarded".
        pass(filter, req, "forwarded");
        // A filter whose product list does not include this host does nothing, as "other-product"
        // shows.
        pass(filter("jira,confluence"), request("GET", "/login", null), "other-product");
        settings.remove(PluginKey.wrapKeyWithPrefixForPluginSettings("collectUserAgentsEnabled"));
        // The setting is removed from under a filter that was already set up. This shows the
        // filter reads the setting on each request.
        pass(filter, request("GET", "/login", null), "not-collected");
        set("collectUserAgentsEnabled", "true");
        // This filter gets no "products" init parameter at all, and it collects nothing either.
        AtlasKerberosMainAuthFilter noProducts = behindTheLicence.filter();
        noProducts.init(new MockFilterConfig());
        pass(noProducts, request("GET", "/login", null), "no-products");

        List<String> seen = userAgents.getUserAgents();
        assertTrue(seen.containsAll(List.of("first", "forwarded")));
        // All four negative cases are checked in one assertion: repeat, other product, collection
        // off and no products.
        assertFalse(seen.contains("second") || seen.contains("other-product") || seen.contains("not-collected") || seen.contains("no-products"));
    }

    @Test
    void hostPagesGoThroughTheFilterAndTheProductKeepsThemWithoutALicence() throws Exception {
        set("traditionalLoginPrevented", "true");
        // With traditional login prevented, the host's own login page comes back carrying the
        // marker the filter adds.
        assertTrue(page("/login").contains("entrypoint-disable-legacy-login"));
        set("requireLogin", "true");
        // Require-login is on, yet an anonymous fetch still gets the page. This is because the
        // licence check stands before the interceptor; afterLicence below goes past it.
        assertTrue(page("/projects").contains("<h1>Projects</h1>"));
    }

    @Test
    void interceptorBehindTheLicenceRequiresLoginAndBlocksAnonymousRest() {
        set("requireLogin", "true");
        MockHttpServletRequest projects = request("GET", "/projects", null);
        // An anonymous page request under require-login is sent to login, and the static helper of
        // the condition agrees for the same request.
        assertEquals(InterceptExitCondition.DISPATCH_TO_LOGIN, afterLicence(projects));
        assertTrue(SsoScriptLoginHookUrlReadingCondition.isSentToLoginByRequireLogin(HttpServletRequestFacade.of(projects)));
        // An anonymous REST call is blocked rather than sent to a login page.
        assertEquals(InterceptExitCondition.BLOCK_REST_REQUEST, afterLicence(request("GET", "/rest/api/1.0/projects", null)));

        MockHttpServletRequest withCredentials = request("GET", "/rest/api/1.0/projects", null);
        withCredentials.addHeader("Authorization", "Token abc");
        // Any Authorization header is enough for the REST call to pass here, even one with a
        // made-up token.
        assertEquals(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN, afterLicence(withCredentials));

        MockHttpServletRequest loggedIn = request("GET", "/projects", null);
        // Logs alice into the request through the host app. With a user present, require-login
        // lets the page pass.
        host.getBean(HostAppFactory.class).getInstance().authenticateWithProduct(HttpServletRequestFacade.of(loggedIn),
                HttpServletResponseFacade.of(new MockHttpServletResponse()), host.users().getUserByName("alice"));
        assertEquals(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN, afterLicence(loggedIn));

        set("requireLoginExcludedPaths", "/projects/*");
        assertEquals(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN, afterLicence(request("GET", "/projects/P", null)));
    }

    @Test
    void passwordLoginWhileTraditionalLoginIsPreventedNeedsAnException() {
        set("traditionalLoginPrevented", "true");
        MockHttpServletRequest alice = request("POST", "/j_atl_security_check", null);
        alice.addParameter("j_username", "alice");
        // While traditional login is prevented and no group is allowed, a form post with
        // j_username fails at once.
        assertEquals(InterceptExitCondition.LOGIN_FAILED, afterLicence(alice));

        set("traditionalLoginAllowedGroups", "developers");
        MockHttpServletRequest bob = request("POST", "/j_atl_security_check", null);
        bob.addParameter("j_username", "bob");
        // Once the "developers" group is allowed, bob's form login passes, which shows bob is in
        // that group in the host's users.
        assertEquals(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN, afterLicence(bob));
        MockHttpServletRequest rest = request("POST", "/rest/auth/1/session", null);
        // The REST session login takes the user name from a JSON body rather than from a
        // parameter. alice is still outside the allowed group, so it fails.
        rest.setContent("{\"username\":\"alice\",\"password\":\"x\"}".getBytes());
        assertEquals(InterceptExitCondition.LOGIN_FAILED, afterLicence(rest));
    }

    @Test
    void credentialsAreRedactedInTheLog() {
        // The header name is matched without regard to case. For authorization headers the scheme
        // word is kept and everything after the first space is hidden, so "Bearer a b" becomes
        // "Bearer <REDACTED>".
        assertEquals("Bearer <REDACTED>", AtlasKerberosMainAuthFilter.redactHeaderValue("authorization", "Bearer a b"));
        // A value with no space has no scheme to keep, so the whole value is hidden.
        assertEquals("<REDACTED>", AtlasKerberosMainAuthFilter.redactHeaderValue("Proxy-Authorization", "abc"));
        // Cookies are split on "; ". Each name is kept with its value hidden, and a part with no
        // "=" is hidden whole, so "a=1; b" becomes "a=<REDACTED>; <REDACTED>".
        assertEquals("a=<REDACTED>; <REDACTED>", AtlasKerberosMainAuthFilter.redactHeaderValue("Cookie", "a=1; b"));
        assertEquals("text/html", AtlasKerberosMainAuthFilter.redactHeaderValue("Accept", "text/html"));
    }

    @Test
    void requireLoginHelpersOfTheCondition() throws Exception {
        HttpServletRequestFacade projects = HttpServletRequestFacade.of(request("GET", "/projects/P", null));
        // Require-login is off by default, since resetSettings has cleared it.
        assertFalse(condition.shouldRequireLogin(projects));
        set("requireLogin", "true");
        assertTrue(condition.shouldRequireLogin(projects));
        // Even with require-login on, the login page itself never requires login, or the redirect
        // would loop.
        assertFalse(condition.shouldRequireLogin(HttpServletRequestFacade.of(request("GET", "/login", null))));
        // Bitbucket's require-login paths hold no REST path.
        assertFalse(condition.shouldBlockRestRequest(HttpServletRequestFacade.of(request("GET", "/rest/api/1.0/projects", null))));

        // The raw request URI holds a percent-encoded dot segment, while the servlet path below is
        // the resolved "/projects".
        HttpServletRequestFacade dotted = HttpServletRequestFacade.of(request("GET", "/a/%2e%2e/projects", "x=1"));
        ((MockHttpServletRequest) dotted.getRequest()).setServletPath("/projects");
        // A URI with a dot segment must be redirected even though its resolved servlet path is an
        // ordinary page.
        assertTrue(condition.shouldRedirectPathWithDotSegments(dotted));
        // The destination is built from the servlet path plus the query and is then URL-encoded:
        // "/projects" with "x=1" gives "/projects?x=1", which becomes "%2Fprojects%3Fx%3D1".
        assertEquals("/login?next=%2Fprojects%3Fx%3D1", condition.loginPageWithDestination(dotted));

        set("requireLoginExcludedPaths", "/projects/EXCL*");
        // "EXCL*" is a prefix pattern, so "/projects/P" still needs login while
        // "/projects/EXCLUDED" does not.
        assertTrue(condition.shouldRequireLogin(projects));
        assertFalse(condition.shouldRequireLogin(HttpServletRequestFacade.of(request("GET", "/projects/EXCLUDED", null))));
        MockHttpServletRequest forward = request("GET", "/projects/P", null);
        forward.setAttribute("javax.servlet.forward.request_uri", "/projects/EXCLUDED");
        forward.setAttribute("javax.servlet.forward.servlet_path", "/projects/EXCLUDED");
        // The forward attributes name the excluded path, and the exclusion is judged by them
        // rather than by the current servlet path "/projects/P".
        assertFalse(condition.shouldRequireLogin(HttpServletRequestFacade.of(forward)));

        // The URL-reading condition leaves the login scripts out while the licence stand-in refuses.
        assertFalse(condition.shouldAddLoginScripts(HttpServletRequestFacade.of(request("GET", "/login", null))));
    }
}
