/*
 * The admin pages over HTTP in the stand-in host (seeded users plus a remote Crowd directory):
 * dark features, username collision hardening and managing users in directories, each refused to
 * anyone but a system admin and to posts without the page's XSRF token.
 */
package org.obredor.atlaskerb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.UserNotFoundException;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.utils.Version;

import standin.StandinHost;

/**
 * One host is started for all tests in this class, so they share its settings and directory
 * contents. A test that changes a setting others read, such as collision hardening, must leave it
 * as the others expect.
 */
class AdminPagesTest {

    /**
     * The pages' login redirects carry this path URL-encoded in their next parameter, e.g.
     * "%2Fplugins%2Fservlet%2Fatlaskerb%2F".
     */
    private static final String PAGES = "/plugins/servlet/atlaskerb/";

    private static StandinHost host;
    private static PageClient admin;
    private static KerbConfManager settings;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        // The bundled seed is copied and extended. The leading "\n" keeps the added lines separate
        // even if the seed has no final newline.
        Path seed = home.resolve("seed.txt");
        try (var in = StandinHost.class.getResourceAsStream("/standin/seed.txt")) {
            // Directory 3 is a Crowd directory with no crowdType attribute yet, so the
            // dark-features test can set it. Frank goes into directory 1 with a mixed-case email
            // so the email filter's case handling can be checked, and his password follows the
            // <name>-pass form PageClient.loggedIn uses.
            Files.writeString(seed, new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\ndirectory 3 CROWD none Remote Crowd\n"
                    + "user 1 frank frank-pass yes Frank@Example.test Frank Fox\n");
        }
        // Port 0 lets the system pick free ports, and the JUnit temp directory holds the host's
        // home, so runs do not clash.
        StandinHost.Settings hostSettings = StandinHost.Settings.fromSystemProperties().home(home).ports(0, 0);
        // Points the host at the extended seed rather than the bundled one.
        hostSettings.seed = seed;
        host = StandinHost.start(hostSettings);
        // Logged in once; its cookies keep one session, which the XSRF token read in submit
        // belongs to.
        admin = PageClient.loggedIn(host.baseUrl(), "admin");
        // Tests read stored settings from this bean directly, not from the pages.
        settings = host.getBean(KerbConfManager.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Posts the form fields with the session's XSRF token, as a page's form does. */
    private static HttpResponse<String> submit(String page, String... fields) throws Exception {
        // Every call first loads a page to read the token, so submit works for any page of this
        // session.
        String token = PageClient.hidden(admin.get(PAGES + "username-collision-hardening").body(), "atl_token");
        // The token pair goes first, then the caller's fields. fields must come in name/value
        // pairs, because PageClient.post reads two at a time. For example, submit("x", "a", "1")
        // posts ["atl_token", token, "a", "1"].
        String[] pairs = new String[fields.length + 2];
        pairs[0] = "atl_token";
        pairs[1] = token;
        System.arraycopy(fields, 0, pairs, 2, fields.length);
        return admin.post(PAGES + page, pairs);
    }

    @Test
    void onlySystemAdminsGetThePages() throws Exception {
        PageClient bob = PageClient.loggedIn(host.baseUrl(), "bob");
        for (String page : List.of("dark-features", "username-collision-hardening", "manage-users-in-directories")) {
            for (PageClient client : List.of(bob, new PageClient(host.baseUrl()))) {
                HttpResponse<String> res = client.get(PAGES + page);
                // Bob, a non-admin, and an anonymous client are both redirected to login, not
                // shown an error.
                assertEquals(302, res.statusCode());
                // Location may be absolute, so the base URL is stripped before comparing.
                assertEquals("/login?next=%2Fplugins%2Fservlet%2Fatlaskerb%2F" + page,
                        res.headers().firstValue("Location").get().replace(host.baseUrl(), ""));
            }
            assertEquals(200, admin.get(PAGES + page).statusCode());
        }
        // A non-admin's post is redirected before any token check.
        assertEquals(302, bob.post(PAGES + "username-collision-hardening", "isUsernameCollisionHardeningEnabled", "on").statusCode());
        // The admin's post has no atl_token, so it is refused with 403.
        assertEquals(403, admin.post(PAGES + "username-collision-hardening", "isUsernameCollisionHardeningEnabled", "on").statusCode());
        // Neither refused post saved the setting. This relies on hardening being off at this
        // point.
        assertFalse(settings.isUsernameCollisionHardeningEnabled());
    }

    @Test
    void darkFeaturesShowAndSaveOnlyTheChangedFields() throws Exception {
        // The markup in the value shows, on the next line, that the page escapes it inside the
        // textarea.
        settings.setAdditionalSamlBaseUrls("https://sso.example.test/<b>");
        settings.setKssoConfigVersion(Version.of("8.16.1"));
        String page = admin.get(PAGES + "dark-features").body();
        assertTrue(page.contains("https://sso.example.test/&lt;b&gt;</textarea>"));
        assertTrue(page.contains("name=\"kssoConfigVersion\" value=\"8.16.1\""));

        // Only fields whose ...Changed flag is "true" are saved. So
        // allowWeakSamlEncryptionAlgorithms stays off despite "on". ldapFilterEncoding is saved as
        // off because its box is absent. A blank version clears the saved one. Fields not posted,
        // such as the additional SAML base URLs, keep their values.
        HttpResponse<String> res = submit("dark-features",
                "allowAnySamlIssuerChanged", "true", "allowAnySamlIssuer", "on",
                "allowWeakSamlEncryptionAlgorithmsChanged", "false", "allowWeakSamlEncryptionAlgorithms", "on",
                "readLegacyDataFromConfigPropertiesChanged", "true", "isReadLegacyDataFromConfigProperties", "on",
                "ldapFilterEncodingChanged", "true",
                "kssoConfigVersionInputFieldEdited", "true", "kssoConfigVersion", " ",
                "crowdDirectoryToggle3", "on");
        assertEquals(200, res.statusCode());
        assertTrue(settings.isAllowAnySamlIssuer());
        assertFalse(settings.isAllowWeakSamlEncryptionAlgorithms());
        assertTrue(settings.isReadLegacyDataFromConfigProperties());
        assertFalse(settings.isLdapFilterEncoding());
        assertTrue(settings.getSavedKssoConfigVersion().isEmpty());
        assertEquals("https://sso.example.test/<b>", settings.getAdditionalSamlBaseUrls());
        // The toggle sets directory 3's crowdType, while directory 1 still has none.
        assertEquals("ATLASSIAN_CROWD", crowdType(3));
        assertEquals(null, crowdType(1));
        page = admin.get(PAGES + "dark-features").body();
        assertTrue(page.contains("name=\"allowAnySamlIssuer\" checked"));
        assertTrue(page.contains("name=\"crowdDirectoryToggle3\" checked"));

        // This post has no crowdDirectoryToggle3. An absent toggle counts as off, and directory
        // 3's crowdType becomes JIRA_CROWD.
        submit("dark-features", "kssoConfigVersionInputFieldEdited", "true", "kssoConfigVersion", "8.17.0");
        assertEquals(Version.of("8.17.0"), settings.getSavedKssoConfigVersion().get());
        assertEquals("JIRA_CROWD", crowdType(3));
        // Text that does not start with a number is refused with 500, and the earlier saved
        // version is kept.
        assertEquals(500, submit("dark-features", "kssoConfigVersionInputFieldEdited", "true", "kssoConfigVersion", "next").statusCode());
        assertEquals(Version.of("8.17.0"), settings.getSavedKssoConfigVersion().get());
    }

    private static String crowdType(long directoryId) throws Exception {
        // Null when the directory has no crowdType attribute.
        return host.crowd().findDirectoryById(directoryId).getAttributes().get("crowdType");
    }

    @Test
    void collisionHardeningIsSwitchedOnAndOff() throws Exception {
        HttpResponse<String> res = submit("username-collision-hardening", "isUsernameCollisionHardeningEnabled", "on");
        // A successful save answers with a redirect.
        assertEquals(302, res.statusCode());
        assertTrue(settings.isUsernameCollisionHardeningEnabled());
        assertTrue(admin.get(PAGES + "username-collision-hardening").body().contains("name=\"isUsernameCollisionHardeningEnabled\" checked"));
        // Posting without the checkbox field switches hardening off again, as an unchecked box
        // sends nothing. It also restores the state other tests expect.
        submit("username-collision-hardening");
        assertFalse(settings.isUsernameCollisionHardeningEnabled());
    }

    @Test
    void usersAreFoundAcrossDirectoriesAndExported() throws Exception {
        // "LIC" finds alice, so a plain search matches part of the name and ignores case.
        String page = admin.get(PAGES + "manage-users-in-directories?submit=Search&userNamePart=LIC").body();
        assertTrue(page.contains("<td>alice</td><td>Alice Archer</td>"));
        assertTrue(page.contains("<span class=\"shadowed\">Delegated LDAP Directory</span>"));
        // Counts the marker: split gives one more piece than there are occurrences between them.
        // Exactly one entry is shadowed, alice's copy in directory 2.
        assertEquals(1, page.split("class=\"shadowed\"").length - 1);

        HttpResponse<String> csv = admin.get(PAGES + "manage-users-in-directories?submit=Search&userNamePart=alice&format=csv");
        assertTrue(csv.headers().firstValue("Content-Type").get().startsWith("text/csv"));
        List<String> rows = csv.body().lines().collect(Collectors.toList());
        // A header row plus one row for alice.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("\"Username\",\"Full name\",\"Email\",\"Active\","));
        // Alice's row from directory 1 is followed by her group and by the directory that holds
        // her shadowed copy, with its id 2.
        assertEquals("\"alice\",\"Alice Archer\",\"alice@example.test\",\"true\",\"Bitbucket Internal Directory\",\"1\","
                + "\"false\",\"false\",\"stash-users\",\"Delegated LDAP Directory\",\"2\"", rows.get(1));

        // Regex mode matches the whole name.
        page = admin.get(PAGES + "manage-users-in-directories?submit=Regex&userNamePart=c.*").body();
        assertTrue(page.contains("<td>carol</td>"));
        // Alice contains a "c" but does not start with one, so "c.*" leaves her out.
        assertFalse(page.contains("<td>alice</td>"));
        // The email filter ignores case in regex mode too.
        page = admin.get(PAGES + "manage-users-in-directories?submit=Regex&userNamePart=f.*&emailPart=frank@.*").body();
        assertTrue(page.contains("<td>frank</td>"));
    }

    @Test
    void usersAreRemovedAndMovedWithTheirGroups() throws Exception {
        String page = submit("manage-users-in-directories", "submit", "Search", "userNamePart", "dave",
                "removeUser", "dave", "removeFromDirectoryId", "2").body();
        assertFalse(page.contains("<td>dave</td>"));
        assertThrows(UserNotFoundException.class, () -> host.crowd().findUserByName(2, "dave"));
        page = submit("manage-users-in-directories", "removeUser", "admin", "removeFromDirectoryId", "1").body();
        assertTrue(page.contains("You cannot remove yourself from the system"));
        // The self-removal check ignores case: "ADMIN" is refused like "admin".
        page = submit("manage-users-in-directories", "removeUser", "ADMIN", "removeFromDirectoryId", "1").body();
        assertTrue(page.contains("You cannot remove yourself from the system"));

        // A selected user without its source directory is reported, and the directory order is restored.
        page = submit("manage-users-in-directories", "moveToDirectoryId", "2", "selectUser_alice", "on").body();
        // The page is passed as the assertion message so a failure shows what came back.
        assertTrue(page.contains("Failed to move user alice to directory"), page);
        assertEquals(List.of(1L, 2L, 3L), host.crowd().findAllDirectories().stream().map(Directory::getId).collect(Collectors.toList()));

        page = submit("manage-users-in-directories", "submit", "Search", "userNamePart", "bob",
                "moveToDirectoryId", "2", "selectUser_bob", "on", "dirForUser_bob", "1").body();
        assertTrue(page.contains("<td>bob</td>"));
        // Bob is gone from directory 1 and now exists in directory 2 with his display name and his
        // direct group kept.
        assertThrows(UserNotFoundException.class, () -> host.crowd().findUserByName(1, "bob"));
        assertEquals("Bob Baker", host.crowd().findUserByName(2, "bob").getDisplayName());
        assertEquals(List.of("developers"), host.crowd().searchDirectGroupRelationships(2,
                com.atlassian.crowd.search.builder.QueryBuilder.queryFor(String.class, com.atlassian.crowd.search.EntityDescriptor.group())
                        .parentsOf(com.atlassian.crowd.search.EntityDescriptor.user()).withName("bob").returningAtMost(-1)));
        // The order is also unchanged after a successful move.
        assertEquals(List.of(1L, 2L, 3L), host.crowd().findAllDirectories().stream().map(Directory::getId).collect(Collectors.toList()));
    }
}
