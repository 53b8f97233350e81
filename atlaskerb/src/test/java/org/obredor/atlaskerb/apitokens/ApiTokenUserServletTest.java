/*
 * A user's API tokens page over HTTP in the stand-in host: making, listing, filtering, paging and
 * deleting tokens, the form token and read-only checks, the lifetimes a user's groups allow, and
 * the redirects for admins and anonymous visitors.
 */
package org.obredor.atlaskerb.apitokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.PageClient;
import org.obredor.atlaskerb.PluginKey;

import standin.StandinHost;

/**
 * One host serves every test, with API tokens switched on at start. Tests share the token store,
 * so each uses its own token names and checks only its users' tokens.
 */
class ApiTokenUserServletTest {

    private static final String PAGE = "/plugins/servlet/atlaskerb/api-tokens-user";

    private static StandinHost host;
    /**
     * Kept so a test can switch the running host into read-only mode and back.
     */
    private static StandinHost.Settings hostSettings;
    /**
     * Global plug-in settings, written directly to change the page's configuration between
     * requests.
     */
    private static PluginSettings settings;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        hostSettings = StandinHost.Settings.fromSystemProperties().home(home).ports(0, 0);
        host = StandinHost.start(hostSettings);
        settings = host.pluginSettings().createGlobalSettings();
        setting("apiTokensEnabled", "true");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static void setting(String name, String value) {
        // Wraps the name with the same helper expire uses to find the stored token list.
        settings.put(PluginKey.wrapKeyWithPrefixForPluginSettings(name), value);
    }

    /** The form token the user's first visit to the page gave. */
    private static String visit(PageClient client) throws Exception {
        // The token stays valid for the session, so tests read it once and reuse it for later
        // posts.
        return PageClient.hidden(client.get(PAGE).body(), "krb_token");
    }

    private static String create(PageClient client, String token, String name, String days) throws Exception {
        return client.post(PAGE, "krb_token", token, "tokenName", name, "tokenDuration", days).body();
    }

    private static List<String> tokenNames(String page) {
        // Names come in table order, HTML-escaped as on the page, e.g. "deploy &lt;prod&gt;".
        Matcher m = Pattern.compile("<tr class=\"token\"><td>([^<]*)</td>").matcher(page);
        List<String> names = new ArrayList<>();
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    /** Moves the stored expiry of the named token into the past. */
    private static void expire(String alias) {
        String key = PluginKey.wrapKeyWithPrefixForPluginSettings("apiTokens");
        JSONArray tokens = new JSONArray(settings.get(key).toString());
        for (int i = 0; i < tokens.length(); i++) {
            JSONObject token = tokens.getJSONObject(i);
            if (token.getString("alias").equals(alias)) {
                // One second in the past, in milliseconds. Every token with that alias is changed.
                token.put("expires", System.currentTimeMillis() - 1000);
            }
        }
        settings.put(key, tokens.toString());
    }

    @Test
    void tokensAreMadeListedFilteredAndPaged() throws Exception {
        PageClient bob = PageClient.loggedIn(host.baseUrl(), "bob");
        String token = visit(bob);
        assertTrue(bob.get(PAGE).body().contains("You have no API tokens."));

        String page = create(bob, token, "CI build", "30");
        // The new value appears only on the page that created it.
        Matcher value = Pattern.compile("<code id=\"newApiToken\">([A-Za-z0-9_-]{43})</code>").matcher(page);
        assertTrue(value.find());
        page = create(bob, token, "deploy <prod>", "7");
        // The second creation page does not show the first token's value again.
        assertFalse(page.contains(value.group(1)));
        assertEquals(List.of("CI build", "deploy &lt;prod&gt;"), tokenNames(page));
        page = bob.get(PAGE).body();
        assertFalse(page.contains("newApiToken"));
        assertEquals(2, tokenNames(page).size());
        // A 366-day request still returns the page with the token list.
        assertTrue(create(bob, token, "too long", "366").contains("<tr class=\"token\"><td>deploy"));
        // A blank name makes no new token.
        assertFalse(create(bob, token, " ", "7").contains("newApiToken"));

        // The name filter ignores case: "ci" finds "CI build".
        assertEquals(List.of("CI build"), tokenNames(bob.get(PAGE + "?tokenNameFilter=ci").body()));
        expire("CI build");
        assertEquals(List.of("deploy &lt;prod&gt;"), tokenNames(bob.get(PAGE + "?tokenActiveFilter=true").body()));
        assertEquals(List.of("CI build"), tokenNames(bob.get(PAGE + "?tokenActiveFilter=false").body()));
        // Filters combine: inactive and named "deploy" leaves nothing.
        assertEquals(List.of(), tokenNames(bob.get(PAGE + "?tokenActiveFilter=false&tokenNameFilter=deploy").body()));

        // Pages count from 1. With one token per page, page 2 holds the second token made, which
        // also shows that the refused requests above made no token.
        page = bob.get(PAGE + "?pageSize=1&page=2").body();
        assertEquals(List.of("deploy &lt;prod&gt;"), tokenNames(page));
        assertTrue(page.contains("Page 2 of 2 (2 tokens)"));

        // Only the expired token is removed.
        page = bob.post(PAGE, "krb_token", token, "operation", "removeMyExpiredTokens").body();
        assertEquals(List.of("deploy &lt;prod&gt;"), tokenNames(page));
    }

    @Test
    void onlyTheUsersOwnTokensAreDeleted() throws Exception {
        // Used only to look up token ids and check what is stored.
        ApiTokenService service = host.getBean(ApiTokenService.class);
        PageClient alice = PageClient.loggedIn(host.baseUrl(), "alice");
        String aliceToken = visit(alice);
        create(alice, aliceToken, "alice-ci", "7");
        String aliceId = String.valueOf(service.findTokensByUsername("alice").get(0).getId());
        PageClient carol = PageClient.loggedIn(host.baseUrl(), "carol");
        String carolToken = visit(carol);
        create(carol, carolToken, "carol-ci", "7");
        String carolId = String.valueOf(service.findTokensByUsername("carol").get(0).getId());

        // Carol's own form token does not let her delete alice's token, which stays stored.
        carol.post(PAGE, "krb_token", carolToken, "operation", "delete", "tokenId", aliceId);
        assertNotNull(service.findTokenById(aliceId));
        String page = carol.post(PAGE, "krb_token", carolToken, "operation", "delete", "tokenId", carolId).body();
        assertTrue(page.contains("You have no API tokens."));
        assertEquals(List.of("alice-ci"), tokenNames(alice.get(PAGE).body()));
    }

    @Test
    void formsWithoutTheSessionsTokenAndChangesInReadOnlyModeAreRefused() throws Exception {
        PageClient alice = PageClient.loggedIn(host.baseUrl(), "alice");
        String token = visit(alice);
        HttpResponse<String> res = alice.post(PAGE, "krb_token", "not-" + token, "tokenName", "x", "tokenDuration", "7");
        assertEquals(400, res.statusCode());
        assertTrue(res.body().contains("The form was refused"));
        // A post with no form token at all is refused the same way.
        assertEquals(400, PageClient.loggedIn(host.baseUrl(), "carol").post(PAGE, "tokenName", "x", "tokenDuration", "7").statusCode());

        // Reset in finally so later tests can change tokens even if an assertion fails.
        hostSettings.readOnly = true;
        try {
            assertEquals(403, alice.post(PAGE, "krb_token", token, "tokenName", "x", "tokenDuration", "7").statusCode());
            assertTrue(alice.get(PAGE).body().contains("read-only mode"));
        } finally {
            hostSettings.readOnly = false;
        }
        // Neither the refused form nor the read-only post stored a token named "x".
        assertTrue(host.getBean(ApiTokenService.class).findTokensByUsername("alice").stream().noneMatch(t -> t.getAlias().equals("x")));
    }

    @Test
    void withGroupPermissionTheLifetimesStopAtTheGroupsLimit() throws Exception {
        setting("apiTokenUserPermission", "USER_GROUPS");
        // Limits are in milliseconds per group, e.g. 45 days is 3,888,000,000.
        setting("apiTokenGroupMaxTimeRestrictions", new JSONObject().put("developers", TimeUnit.DAYS.toMillis(45))
                .put("stash-users", TimeUnit.DAYS.toMillis(7)).put("ldap-staff", TimeUnit.DAYS.toMillis(365)).toString());
        try {
            String page = PageClient.loggedIn(host.baseUrl(), "bob").get(PAGE).body();
            // Bob's choices end with 45 days, the developers limit, right after 30.
            assertTrue(page.contains("<option value=\"30\">30 days</option>\n<option value=\"45\">45 days</option>\n</select>"));
            assertTrue(page.contains("(at most 45 days)"));
            PageClient dave = PageClient.loggedIn(host.baseUrl(), "dave");
            String token = visit(dave);
            assertTrue(create(dave, token, "yearly", "365").contains("newApiToken"));
            // Only developers is limited now, 1 millisecond. Dave, who could make a 365-day token
            // a moment ago, may now make none.
            setting("apiTokenGroupMaxTimeRestrictions", "{\"developers\": 1}");
            page = create(dave, token, "daily", "1");
            assertFalse(page.contains("newApiToken"));
            assertTrue(page.contains("You may not create API tokens."));
        } finally {
            // Only the permission mode is put back.
            setting("apiTokenUserPermission", "ALL_USERS");
        }
    }

    @Test
    void adminsAreSentToTheAdminPageAndVisitorsToLogin() throws Exception {
        HttpResponse<String> res = PageClient.loggedIn(host.baseUrl(), "admin").get(PAGE);
        assertEquals(302, res.statusCode());
        // Admins are sent to the admin tokens page instead of this one.
        assertTrue(res.headers().firstValue("Location").get().endsWith("/plugins/servlet/atlaskerb/api-tokens"));
        res = new PageClient(host.baseUrl()).get(PAGE);
        assertEquals(302, res.statusCode());
        assertTrue(res.headers().firstValue("Location").get().contains("/login?next=%2Fplugins%2Fservlet%2Fatlaskerb%2Fapi-tokens-user"));
    }
}
