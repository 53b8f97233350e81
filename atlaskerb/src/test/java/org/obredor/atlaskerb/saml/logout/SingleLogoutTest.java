/*
 * SAML single logout in the stand-in host with the IdP stand-in: the host's logout goes through
 * the IdP and back when the session's IdP data (saveSingleLogoutCookie) names an IdP with single
 * logout, and is the host's own otherwise; the IdP's failed LogoutResponse and its own
 * LogoutRequest; and the logout helper the factory picks per product.
 */
package org.obredor.atlaskerb.saml.logout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import javax.servlet.http.Cookie;

import obredor.shaded.org.opensaml.saml.saml2.core.StatusCode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.saml.SamlLoginTest;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.ServiceProviderFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.HostWeb;
import standin.StandinHost;

class SingleLogoutTest {

    private static StandinHost host;

    @BeforeAll
    static void startHost(@TempDir Path home) throws Exception {
        host = StandinHost.start(StandinHost.Settings.fromSystemProperties().home(home).ports(0, 0));
        host.scheduler().shutdown();
        SamlLoginTest.useHost(host);
        // saveIdp's JSON always sets singleLogoutEnabled to true.
        SamlLoginTest.saveIdp("slo", "");
        // The extra key repeats singleLogoutEnabled as false, and the tests expect that later
        // value to take effect.
        SamlLoginTest.saveIdp("noslo", ",\"singleLogoutEnabled\":false");
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /** A browser with bob logged in to the host and, for idpId, the IdP session cookie as a SAML login leaves it. */
    static CookieManager bobWithIdpSession(String idpId, boolean tamper) throws Exception {
        CookieManager cookies = new CookieManager();
        HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();
        SamlLoginTest.post(browser, host.baseUrl() + "/j_atl_security_check", "j_username=bob&j_password=bob-pass");
        if (idpId != null) {
            MockHttpServletResponse res = new MockHttpServletResponse();
            // The empty mock request is only a carrier; only the cookie on the response is used.
            ServiceProviderFactory.saveSingleLogoutCookie(HttpServletRequestFacade.of(new MockHttpServletRequest()), HttpServletResponseFacade.of(res),
                    host.getBean(IdpConfManager.class), host.properties(), idpId,
                    "{\"idpId\":\"" + idpId + "\",\"nameId\":\"bob\",\"sessionIndex\":\"_s1\"}");
            String value = res.getCookie("ksso_idp_session_data").getValue();
            HttpCookie cookie = new HttpCookie("ksso_idp_session_data", tamper ? value.replace('.', 'x') + "A" : value);
            cookie.setPath("/");
            cookies.getCookieStore().add(URI.create(host.baseUrl()), cookie);
        }
        return cookies;
    }

    static String loggedIn(CookieManager cookies) throws Exception {
        String page = SamlLoginTest.get(HttpClient.newBuilder().cookieHandler(cookies).build(), host.baseUrl() + "/projects").body();
        // The text runs from just after `current-user">` (14 characters) to the first "</p>" in
        // the page. For example, `<p id="current-user">Logged in as bob (Bob Baker)</p>` gives
        // "Logged in as bob (Bob Baker)". This relies on that paragraph holding the page's first
        // "</p>".
        return page.substring(page.indexOf("current-user\">") + 14, page.indexOf("</p>"));
    }

    static String location(HttpResponse<String> res) {
        // Strips the base URL so paths can be compared. Without a Location header it returns e.g.
        // "(none 200)", which makes assertion failures readable.
        return res.headers().firstValue("Location").orElse("(none " + res.statusCode() + ")").replace(host.baseUrl(), "");
    }

    @Test
    void logoutGoesThroughTheIdpAndBackToTheHostsLogout() throws Exception {
        CookieManager cookies = bobWithIdpSession("slo", false);
        HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();
        assertEquals("Logged in as bob (Bob Baker)", loggedIn(cookies));

        // Because the cookie names "slo", the host logout first redirects to the SP's init step
        // instead of logging out.
        String at = location(SamlLoginTest.get(browser, host.baseUrl() + "/j_atl_security_logout"));
        assertEquals("/plugins/servlet/no.obredor.saml/sp/slo/logout?action=init", at);
        at = location(SamlLoginTest.get(browser, host.baseUrl() + at));
        assertTrue(at.startsWith("/standin-idp/slo?SAMLRequest="), at);
        at = location(SamlLoginTest.get(browser, host.baseUrl() + at));
        assertTrue(at.startsWith("/plugins/servlet/no.obredor.saml/sp/slo/logout?SAMLResponse="), at);
        at = location(SamlLoginTest.get(browser, host.baseUrl() + at));
        // slo=finished and noredirect stop the host logout from starting single logout again.
        assertEquals("/j_atl_security_logout?slo=finished&noredirect", at);
        assertEquals("/login", location(SamlLoginTest.get(browser, host.baseUrl() + at)));
        assertEquals("Not logged in", loggedIn(cookies));
    }

    @Test
    void withoutUsableIdpDataTheLogoutIsTheHostsOwn() throws Exception {
        // Each case is {idp id, tamper, query}: a tampered cookie, an IdP without single logout,
        // the nosso opt-out, a logout already marked finished, and no IdP cookie. Every case must
        // go straight to /login.
        for (String[] c : new String[][]{{"slo", "true", ""}, {"noslo", "false", ""}, {"slo", "false", "?nosso"},
                {"slo", "false", "?slo=finished"}, {null, "false", ""}}) {
            CookieManager cookies = bobWithIdpSession(c[0], Boolean.parseBoolean(c[1]));
            HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();
            // The failure message names the tamper flag and query of the failing case.
            assertEquals("/login", location(SamlLoginTest.get(browser, host.baseUrl() + "/j_atl_security_logout" + c[2])), String.join(",", c[1], c[2]));
            assertEquals("Not logged in", loggedIn(cookies));
        }
    }

    @Test
    void aFailedLogoutResponseShowsTheLogoutErrorPage() throws Exception {
        String sloUrl = host.baseUrl() + "/plugins/servlet/no.obredor.saml/sp/slo/logout";
        // A RESPONDER status answering an ID that was never sent, encoded for the redirect
        // binding. It is sent from a client without cookies.
        String query = host.idp().redirectQuery(host.idp().logoutResponse("_notSent", sloUrl, StatusCode.RESPONDER), "SAMLResponse", null);
        HttpResponse<String> page = SamlLoginTest.get(HttpClient.newHttpClient(), sloUrl + "?" + query);
        // The failure is shown as a 200 page, not a redirect.
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("LOGOUT_STATUS_CODE_NOT_SUCCESS"), page.body());
        assertTrue(page.body().contains("Single logout with IdP slo failed"), page.body());
    }

    @Test
    void theIdpsOwnLogoutRequestEndsTheSession() throws Exception {
        // bob has no IdP cookie, so only the IdP's request can end his session.
        CookieManager cookies = bobWithIdpSession(null, false);
        String sloUrl = host.baseUrl() + "/plugins/servlet/no.obredor.saml/sp/slo/logout";
        // Names bob and session index "_s1", the values the cookie helper uses elsewhere.
        String query = host.idp().redirectQuery(host.idp().logoutRequest("bob", "_s1", sloUrl), "SAMLRequest", null);

        String answer = location(SamlLoginTest.get(HttpClient.newBuilder().cookieHandler(cookies).build(), sloUrl + "?" + query));

        // The SP answers the IdP with a LogoutResponse by redirect.
        assertTrue(answer.startsWith("/standin-idp/slo?SAMLResponse="), answer);
        assertEquals("Not logged in", loggedIn(cookies));
    }

    /**
     * The display name alone decides which helper the factory makes. The other properties return
     * fixed values: the home directory is null and the version "1". The host's web object fills
     * two constructor parameters.
     */
    static SingleLogoutAppHelperFactory factory(String displayName) {
        ApplicationProperties properties = new ApplicationProperties() {
            public String getDisplayName() {
                return displayName;
            }

            public String getBaseUrl(UrlMode urlMode) {
                return host.baseUrl();
            }

            public File getHomeDirectory() {
                return null;
            }

            public String getVersion() {
                return "1";
            }
        };
        HostWeb web = host.web();
        return new SingleLogoutAppHelperFactory(properties, web, web, host.getBean(IdpConfManager.class));
    }

    @Test
    void jiraGetsTheHelperWithTheXsrfTokenAndTheServiceDeskReturnAndOthersAreRefused() throws Exception {
        SingleLogoutAppHelper jira = factory("Jira Software").getInstance();
        MockHttpServletRequest req = new MockHttpServletRequest();
        // The session's atl.xsrf.token attribute is the token the helper puts on the init
        // redirect.
        req.getSession(true).setAttribute("atl.xsrf.token", "tok1");
        String[] redirected = new String[2];
        // Captures the redirect URL, and the last cookie as name=value;maxAge, instead of writing
        // them.
        MockHttpServletResponse res = new MockHttpServletResponse() {
            @Override
            public void sendRedirect(String url) {
                redirected[0] = url;
            }

            @Override
            public void addCookie(Cookie cookie) {
                redirected[1] = cookie.getName() + "=" + cookie.getValue() + ";" + cookie.getMaxAge();
            }
        };
        jira.initiateLogout(HttpServletRequestFacade.of(req), HttpServletResponseFacade.of(res), "slo");
        assertEquals("/plugins/servlet/no.obredor.saml/sp/slo/logout?action=init&atl_token=tok1", redirected[0]);
        // Without the portal return cookie, the helper returns false here.
        assertEquals(false, jira.optionallyValidateXsrfToken(HttpServletRequestFacade.of(req), HttpServletResponseFacade.of(res)));

        req.setCookies(new Cookie("ksso.single.logout.jsm.url", "/servicedesk/customer/portal/1/user/login"));
        // With the cookie set, the helper returns true.
        assertTrue(jira.optionallyValidateXsrfToken(HttpServletRequestFacade.of(req), HttpServletResponseFacade.of(res)));
        // The return URL is the cookie's login path plus nokerberos, a destination and the
        // finishing flags.
        String back = jira.getDefaultLogoutReturnUrl(HttpServletRequestFacade.of(req), HttpServletResponseFacade.of(res), Protocol.SAML);
        assertTrue(back.startsWith("/servicedesk/customer/portal/1/user/login?nokerberos&destination="), back);
        assertTrue(back.endsWith("&slo=finished&logout=true&noredirect"), back);
        // The cookie is cleared with an empty value and max age 0.
        assertEquals("ksso.single.logout.jsm.url=;0", redirected[1]);
        // A SAML return for a session without a token yet makes one.
        back = jira.getDefaultLogoutReturnUrl(HttpServletRequestFacade.of(new MockHttpServletRequest()), HttpServletResponseFacade.of(res), Protocol.SAML);
        // A request without a session still gets an atl_token in the return URL.
        assertTrue(back.startsWith("/Logout!default.jspa?slo=finished&atl_token="), back);

        // The refusal comes from the factory's constructor, before getInstance is ever called.
        assertThrows(IllegalStateException.class, () -> factory("Wiki Server"));
    }
}
