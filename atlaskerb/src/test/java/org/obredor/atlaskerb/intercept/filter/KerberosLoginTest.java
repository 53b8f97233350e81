/*
 * Kerberos login behind the licence check: the main filter's intercepts after LICENSE, in the
 * stand-in host, against a real KDC (Apache Kerby) started in-process, with SPNEGO tokens the test
 * obtains through the JDK's GSS-API.
 */
package org.obredor.atlaskerb.intercept.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.intercept.model.InterceptExitCondition;
import org.obredor.atlaskerb.intercept.model.InterceptResult;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.StandinHost;

/**
 * One host and one in-process KDC serve all tests. The Kerberos switch, keytab and service
 * principal are set once in start(), and the per-test settings listed in SETTINGS are cleared
 * after each test.
 */
class KerberosLoginTest {

    private static final String REALM = "EXAMPLE.COM";
    /**
     * The keys that tests change. Removing them after each test stops user restrictions, disabled
     * user agents or SCM handling leaking into the next test. The three keys set in start() are
     * not listed, so they stay in force.
     */
    private static final List<String> SETTINGS = List.of("kerberosForSomeUsersOnly", "kerberosUserPermissionSome",
            "kerberosUserPermissionGroups", "kerberosDisabledUserAgents", "bitbucketScmUrlsEnabled");

    private static StandinHost host;
    private static SimpleKdcServer kdc;
    private static PluginSettings settings;
    private static BehindTheLicence behindTheLicence;
    private static HostApp hostApp;
    private static KerbConfManager kerbConfManager;
    private static File clientKeytab;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The host's home is dir/home. The service keytab is written to home/kerberos, and
        // keytabFile names it only as "http.keytab", so the plug-in has to find it in that folder.
        host = StandinHost.start(StandinHost.Settings.fromSystemProperties().home(dir.resolve("home")).ports(0, 0));
        File kerberosHome = dir.resolve("home/kerberos").toFile();
        kerberosHome.mkdirs();

        kdc = new SimpleKdcServer();
        // The KDC writes its krb5.conf into this work directory, which is the file the JVM is
        // later pointed at.
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("localhost");
        kdc.setAllowUdp(false);
        // Binds port 0 to learn a free port, then closes the socket before the KDC binds the same
        // port over TCP (UDP is off).
        try (ServerSocket socket = new ServerSocket(0)) {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        kdc.init();
        kdc.start();
        // The service principal's key goes into the keytab the plug-in reads, and the four client
        // keys go into a separate keytab that only the test uses to get tickets.
        kdc.createAndExportPrincipals(new File(kerberosHome, "http.keytab"), "HTTP/localhost");
        clientKeytab = dir.resolve("clients.keytab").toFile();
        kdc.createAndExportPrincipals(clientKeytab, "bob", "alice", "eve", "nobody");
        // A JVM-wide property, set only after the KDC has written its config. The
        // refreshKrb5Config login option makes each later JAAS login read it again.
        System.setProperty("java.security.krb5.conf", new File(dir.toFile(), "krb5.conf").getPath());

        settings = host.pluginSettings().createGlobalSettings();
        set("kerberosEnabled", "true");
        set("keytabFile", "http.keytab");
        set("kerberosServicePrincipal", "HTTP/localhost@" + REALM);
        hostApp = host.getBean(HostAppFactory.class).getInstance();
        kerbConfManager = host.getBean(KerbConfManager.class);
        behindTheLicence = new BehindTheLicence(host);
    }

    @AfterAll
    static void stop() throws Exception {
        kdc.stop();
        host.stop();
    }

    @AfterEach
    void resetSettings() {
        // Runs after every test, whether it passed or failed.
        SETTINGS.forEach(key -> settings.remove(PluginKey.wrapKeyWithPrefixForPluginSettings(key)));
    }

    private static void set(String key, String value) {
        settings.put(PluginKey.wrapKeyWithPrefixForPluginSettings(key), value);
    }

    /**
     * Unlike the mock's own behaviour, also copies the query into parameters, because the Kerberos
     * intercepts read them. A pair without "=" gets an empty value: "next=/projects&nokerberos"
     * gives next="/projects" and nokerberos="". query must not be null, since it is split
     * unconditionally.
     */
    private static MockHttpServletRequest request(String path, String query, String authorization) {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", path);
        req.setServletPath(path);
        req.setQueryString(query);
        for (String parameter : query.split("&")) {
            req.addParameter(parameter.split("=")[0], parameter.contains("=") ? parameter.split("=")[1] : "");
        }
        if (authorization != null) {
            req.addHeader("Authorization", authorization);
        }
        return req;
    }

    private static InterceptResult afterLicence(MockHttpServletRequest req, MockHttpServletResponse res) {
        // Runs only the intercepts after LICENSE, without the API-token REST check.
        return behindTheLicence.intercept(req, res, BehindTheLicence.AFTER_LICENCE);
    }

    private static InterceptResult afterLicence(MockHttpServletRequest req) {
        return afterLicence(req, new MockHttpServletResponse());
    }

    /** "Negotiate <SPNEGO token>" for HTTP/localhost, from a login as the user with the test's keytab. */
    private static String negotiate(String user) throws Exception {
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", clientKeytab.getPath(), "principal", user + "@" + REALM,
                "doNotPrompt", "true", "refreshKrb5Config", "true", "isInitiator", "true");
        Subject subject = new Subject();
        // An empty configuration name and an inline Configuration that returns the same single
        // REQUIRED Krb5LoginModule entry for any name, so no JAAS file is needed.
        new LoginContext("", subject, null, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        }).login();
        // The context is created inside Subject.doAs so that GSS-API finds the credentials the
        // login placed in the subject.
        byte[] token = Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            // The first Oid is the name type for the service name and the second is the mechanism
            // the context uses.
            GSSContext context = manager.createContext(manager.createName("HTTP/localhost@" + REALM, new Oid("1.2.840.113554.1.2.2.1")),
                    new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            // An empty input gives the first token of the exchange, which is all a single
            // Negotiate header carries.
            return context.initSecContext(new byte[0], 0, 0);
        });
        return "Negotiate " + Base64.getEncoder().encodeToString(token);
    }

    @Test
    void aTicketLogsTheSeededUserIntoTheProduct() throws Exception {
        MockHttpServletRequest req = request("/login", "next=/projects", negotiate("bob"));
        MockHttpServletResponse res = new MockHttpServletResponse();
        InterceptResult result = afterLicence(req, res);
        assertEquals(InterceptExitCondition.LOGIN_SUCCESS, result.getType());
        assertEquals(AuthMethod.KERBEROS, result.getAuthMethod());
        assertEquals("bob", result.getMaybePrincipal().get().getName());

        // After a successful intercept, the main filter's static login step puts the host's
        // security context into the session.
        AtlasKerberosMainAuthFilter.authenticateWithProduct(HttpServletRequestFacade.of(req), HttpServletResponseFacade.of(res), result.getMaybePrincipal().get(), kerbConfManager, hostApp);
        assertNotNull(req.getSession().getAttribute("__bbs.security.ctx"));
    }

    @Test
    void withoutATicketTheBrowserIsChallengedAndGitAlsoGetsBasic() throws Exception {
        // Without an Authorization header, /login is sent to the Kerberos challenge. Writing that
        // result gives 401 with Negotiate as the only challenge.
        MockHttpServletResponse res = new MockHttpServletResponse();
        MockHttpServletRequest req = request("/login", "next=/projects", null);
        InterceptResult result = afterLicence(req, res);
        assertEquals(InterceptExitCondition.DISPATCH_TO_LOGIN, result.getType());
        result.writeRequestAndResponse(HttpServletRequestFacade.of(req), HttpServletResponseFacade.of(res)).get();
        assertEquals(401, res.getStatus());
        assertEquals(List.of("Negotiate"), res.getHeaders("WWW-Authenticate"));

        set("bitbucketScmUrlsEnabled", "true");
        // With SCM URLs handled, a clone request gets the intercept's challenge and then the host
        // app's dispatch on the same response. The git client ends up seeing Basic first and then
        // Negotiate.
        MockHttpServletResponse scm = new MockHttpServletResponse();
        MockHttpServletRequest clone = request("/scm/p/r.git/info/refs", "service=git-upload-pack", null);
        InterceptResult challenge = afterLicence(clone, scm);
        challenge.writeRequestAndResponse(HttpServletRequestFacade.of(clone), HttpServletResponseFacade.of(scm)).get();
        hostApp.dispatchToLogin(HttpServletRequestFacade.of(clone), HttpServletResponseFacade.of(scm), new FilterChainFacade(new MockFilterChain()));
        assertEquals(List.of("Basic realm=\"Atlassian Bitbucket\"", "Negotiate"), scm.getHeaders("WWW-Authenticate"));
    }

    @Test
    void optingOutSkipsKerberos() throws Exception {
        // A nokerberos query parameter skips Kerberos even when a valid ticket is sent.
        assertEquals(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN,
                afterLicence(request("/login", "next=/projects&nokerberos", negotiate("bob"))).getType());

        MockHttpServletRequest flagged = request("/login", "next=/projects", null);
        // A session flagged with nokerberosSession is also skipped.
        flagged.getSession().setAttribute("nokerberosSession", Boolean.TRUE);
        assertEquals(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN, afterLicence(flagged).getType());

        set("kerberosDisabledUserAgents", "Lynx\nCurl");
        // Disabled user agents are one per line. A User-Agent containing a listed entry, here
        // "Lynx/2.9" against "Lynx", skips Kerberos.
        MockHttpServletRequest lynx = request("/login", "next=/projects", null);
        lynx.addHeader("User-Agent", "Lynx/2.9");
        assertEquals(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN, afterLicence(lynx).getType());
    }

    @Test
    void badTokensAndUsersWhoMayNotLogInDoNotLogIn() throws Exception {
        // Read first so the final check counts only this test's failures, whatever earlier tests
        // added.
        long failures = kerbConfManager.getStats().getFailures();
        // Two Negotiate tokens that do not decode into a usable login go back to the login
        // challenge instead of failing the login.
        assertEquals(InterceptExitCondition.DISPATCH_TO_LOGIN,
                afterLicence(request("/login", "next=/projects", "Negotiate Z2FyYmFnZQ==")).getType());
        assertEquals(InterceptExitCondition.DISPATCH_TO_LOGIN,
                afterLicence(request("/login", "next=/projects", "Negotiate TlRMTVNTUAABAAAAB4IIogAAAAAAAAAAAAAAAAAAAAAGAbEdAAAADw==")).getType());

        // A valid ticket for a principal with no product account fails. Its redirect appends
        // nokerberos to the original query so the next attempt skips Kerberos.
        MockHttpServletRequest nobody = request("/login", "next=/projects", negotiate("nobody"));
        MockHttpServletResponse res = new MockHttpServletResponse();
        InterceptResult result = afterLicence(nobody, res);
        assertEquals(InterceptExitCondition.LOGIN_FAILED, result.getType());
        result.writeRequestAndResponse(HttpServletRequestFacade.of(nobody), HttpServletResponseFacade.of(res)).get();
        assertEquals("/login?next=/projects&nokerberos", res.getRedirectedUrl());
        assertEquals(InterceptExitCondition.LOGIN_FAILED, afterLicence(request("/login", "next=/", negotiate("eve"))).getType());
        // Four failures in this test: two unusable tokens, nobody and eve, each counted once.
        assertEquals(failures + 4, kerbConfManager.getStats().getFailures());

        set("kerberosForSomeUsersOnly", "true");
        set("kerberosUserPermissionSome", "GROUP");
        set("kerberosUserPermissionGroups", "developers");
        // With Kerberos limited to the group developers, the test expects bob to pass and alice to
        // fail, so only bob is in that group in the host's user data.
        assertEquals(InterceptExitCondition.LOGIN_SUCCESS, afterLicence(request("/login", "next=/", negotiate("bob"))).getType());
        assertEquals(InterceptExitCondition.LOGIN_FAILED, afterLicence(request("/login", "next=/", negotiate("alice"))).getType());
    }
}
