/*
 * The page-scripts filter on the stand-in host's pages, and the login-script web-fragment
 * condition the wiring makes: no SSO login item while the licence stand-in refuses, and the
 * request-level opt-outs.
 */
package org.obredor.atlaskerb.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kantegasso.servlet.http.HttpServletRequestFacade;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.StandinHost;

class LoginScriptsAndPageScriptsTest {

    /**
     * Matched as a plain substring of the page HTML, so any change to how the host lists required
     * resources breaks these checks.
     */
    private static final String PAGE_SCRIPTS = "<li>org.obredor.atlaskerb:entrypoint-page-scripts</li>";

    private static StandinHost host;
    /**
     * One cookie store for the whole class, so the session from the login in start carries into
     * every page call.
     */
    private static HttpClient browser;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        host = StandinHost.start(StandinHost.Settings.fromSystemProperties().home(home).ports(0, 0));
        // An active identity provider, so that only the licence stands in SSO's way.
        host.getBean(IdpConfManager.class).updateIdpConfiguration(host.getBean(JsonWrapper.class).objectReader()
                .readValue("{\"type\":\"saml\",\"id\":\"idp\",\"name\":\"IdP\",\"enabled\":true}", IdpConfiguration.class));
        // The CookieManager keeps the session cookie set by the form login below.
        browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // The login's status and body are discarded, so a failed login only shows up later, as
        // failing page assertions.
        browser.send(HttpRequest.newBuilder(URI.create(host.baseUrl() + "/j_atl_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=alice&j_password=alice-pass")).build(),
                HttpResponse.BodyHandlers.discarding());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Returns only the body; the status is ignored.
     */
    private static String page(String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(host.baseUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Sets the servlet path to the whole path. A null query means no query string at all.
     */
    private static HttpServletRequestFacade request(String path, String query) {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", path);
        req.setServletPath(path);
        req.setQueryString(query);
        return HttpServletRequestFacade.of(req);
    }

    @Test
    void pageScriptsAreRequiredOnAccountAndRepositoryPagesOnly() throws Exception {
        assertTrue(page("/account").contains(PAGE_SCRIPTS));
        assertTrue(page("/projects/P/repos/r/browse").contains(PAGE_SCRIPTS));
        // The project list is neither an account page nor a repository page, so the resource must
        // be absent there.
        assertFalse(page("/projects").contains(PAGE_SCRIPTS));
    }

    @Test
    void noSsoLoginItemWithoutALicenceNorOnRestNosoOrAnotherProduct() throws Exception {
        // An enabled IdP exists from start, so the licence refusal is what keeps the login link
        // away.
        assertFalse(page("/login").contains("sso-login-link"));
        SSOScriptLoginHookCondition condition = host.getBean(SSOScriptLoginHookCondition.class);
        assertFalse(condition.shouldAddLoginScripts(request("/login", null)));
        assertFalse(condition.shouldDoFederatedSSO(request("/rest/api/1.0/projects", null)));
        // The nosso opt-out refuses the scripts even on the login path.
        assertFalse(condition.shouldAddLoginScripts(request("/login", "nosso")));
        // init changes the shared bean, and the product list stays set for the rest of this host's
        // life.
        condition.init(Map.of("products", "jira, confluence"));
        assertFalse(condition.shouldAddLoginScripts(request("/login", null)));
        // A null request yields false rather than an exception.
        assertFalse(condition.shouldAddLoginScripts(null));
    }

    @Test
    void ssoIsAbortedByAnyOptOutInTheQuery() {
        assertTrue(SSOScriptLoginHookCondition.shouldAbortSso(request("/login", "nosaml")));
        // The opt-out still counts when it follows other parameters, e.g. "a=1&nosso".
        assertTrue(SSOScriptLoginHookCondition.shouldAbortSso(request("/login", "a=1&nosso")));
        assertTrue(SSOScriptLoginHookCondition.shouldAbortSso(request("/login", "noredirect=true")));
        // An unrelated parameter, or no query at all, leaves SSO alone.
        assertFalse(SSOScriptLoginHookCondition.shouldAbortSso(request("/login", "next=/projects")));
        assertFalse(SSOScriptLoginHookCondition.shouldAbortSso(request("/login", null)));
        // Confirms that the IdP saved in start is still the only active one.
        assertEquals(1, host.getBean(IdpConfManager.class).countActiveProviders());
    }
}
