/*
 * User lookup through the UserLookupService the plug-in wiring makes over the stand-in host's
 * users: directory 1 (internal) and directory 2 (delegating), as seeded, plus an LDAP server
 * (UnboundID, in memory) behind directory 2 for the attribute lookup.
 */
package org.obredor.atlaskerb.userlookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.model.user.UserTemplate;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.PageClient;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.cache.KerberosUserLookupFromFileCache;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserLookupAttribute;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserNotFoundPolicy;
import org.obredor.atlaskerb.identityproviders.UsernameSearchResult;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.kerberos.PrincipalEntry.UserState;

import standin.StandinHost;

/**
 * All tests share one host, so users added in start() stay for the whole class. Plug-in settings a
 * test changes are removed after it by resetSettings.
 */
class UserLookupServiceTest {

    private static StandinHost host;
    private static UserLookupService lookup;
    private static HostApp hostApp;
    private static Directory internal;
    private static Directory delegated;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        host = StandinHost.start(StandinHost.Settings.fromSystemProperties().home(home).ports(0, 0));
        lookup = host.getBean(UserLookupService.class);
        hostApp = host.getBean(HostAppFactory.class).getInstance();
        // Directory 1 is the internal directory and directory 2 is the delegating one. The
        // directory checks below pass these objects in as allowed directories.
        internal = host.crowd().findDirectoryById(1);
        delegated = host.crowd().findDirectoryById(2);
        // eve is inactive in directory 1 and active in directory 2; bob2 shares bob's e-mail.
        host.crowd().addUser(2, new UserTemplate("eve", 2), new PasswordCredential("x"));
        // bob2 in directory 1 shares bob's e-mail address, so a mail search for that address finds
        // two users.
        UserTemplate bob2 = new UserTemplate("bob2", 1);
        bob2.setEmailAddress("bob@example.test");
        host.crowd().addUser(1, bob2, new PasswordCredential("x"));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @AfterEach
    void resetSettings() {
        // Every key any test sets must be in this list. Otherwise the value leaks into later tests
        // on the shared host.
        for (String key : List.of("usernameCollisionHardeningEnabled", "lookupUsernameFromMappingFile", "regexLookupEnabled",
                "kerberosMultiRegex", "onlyRegexTransformationLookup", "kerberosUserPermissionSome",
                "kerberosUserPermissionGroup", "basicAuthPermissionSomeUsersConfig", "basicAuthPermissionGroup")) {
            host.pluginSettings().remove(PluginKey.wrapKeyWithPrefixForPluginSettings(key));
        }
    }

    private static void set(String key, String value) {
        host.pluginSettings().put(PluginKey.wrapKeyWithPrefixForPluginSettings(key), value);
    }

    private static void assertFound(String username, PrincipalEntry entry) {
        assertEquals(UserState.FOUND, entry.getUserState());
        // getPrincipal().get() fails the test when a FOUND entry carries no principal.
        assertEquals(username, entry.getPrincipal().get().getName());
    }

    @Test
    void kerberosPrincipalsResolveAcrossDirectories() {
        // The upper- and lower-case forms of alice's principal resolve to the same user.
        assertFound("alice", lookup.lookupUserForKerberos("alice@EXAMPLE.COM", false));
        assertFound("alice", lookup.lookupUserForKerberos("ALICE@EXAMPLE.COM", false));
        // carol is found as well, so the lookup is not limited to one directory.
        assertFound("carol", lookup.lookupUserForKerberos("carol@EXAMPLE.COM", false));
        assertEquals(UserState.NOT_FOUND, lookup.lookupUserForKerberos("nobody@EXAMPLE.COM", false).getUserState());
    }

    @Test
    void mappingFileNamesTheUser() throws Exception {
        // The mapping file is written to the host app's home directory, under the file name the
        // cache reads.
        Path kerberosHome = hostApp.getHomeDirectory().toPath();
        Files.createDirectories(kerberosHome);
        Files.writeString(kerberosHome.resolve(KerberosUserLookupFromFileCache.MAPPING_FILE_NAME), "dr.who@EXAMPLE.COM = dave\n");
        // With the setting off the file is not read, and the user part "dr.who" is not a username.
        assertEquals(UserState.NOT_FOUND, lookup.lookupUserForKerberos("dr.who@EXAMPLE.COM", false).getUserState());
        set("lookupUsernameFromMappingFile", "true");
        assertFound("dave", lookup.lookupUserForKerberos("dr.who@EXAMPLE.COM", false));
    }

    @Test
    void theFirstMatchingRewriteRuleGivesTheName() {
        set("regexLookupEnabled", "true");
        set("kerberosMultiRegex", "[{\"regex\": \"svc-(.*)@OTHER\\\\.ORG\", \"replacement\": \"$1-svc\"},"
                + " {\"regex\": \"(.*)\\\\.ext@PARTNER\\\\.ORG\", \"replacement\": \"$1\"},"
                + " {\"regex\": \"(.*)@PARTNER\\\\.ORG\", \"replacement\": \"dave\"}]");
        set("onlyRegexTransformationLookup", "true");
        assertFound("bob", lookup.lookupUserForKerberos("bob.ext@PARTNER.ORG", false));
        assertFound("dave", lookup.lookupUserForKerberos("carol@PARTNER.ORG", false));
        // Only the rules' result is looked up, so the plain user part no longer finds bob.
        assertEquals(UserState.NOT_FOUND, lookup.lookupUserForKerberos("bob@EXAMPLE.COM", false).getUserState());
        set("onlyRegexTransformationLookup", "false");
        // With the rules no longer exclusive, the plain user part is looked up again.
        assertFound("bob", lookup.lookupUserForKerberos("bob@EXAMPLE.COM", false));
    }

    @Test
    void aNameHeldInAHigherPriorityDirectoryIsRefusedWithHardeningOn() {
        set("usernameCollisionHardeningEnabled", "true");
        // eve is inactive in directory 1, so directory 2 is tried; its eve would take over the name.
        PrincipalEntry refused = lookup.lookupUserForKerberos("eve@EXAMPLE.COM", false);
        // A refused lookup reads as NOT_FOUND but keeps the refusal flag and the name it refused.
        assertEquals(UserState.NOT_FOUND, refused.getUserState());
        assertTrue(refused.isRefusedForUsernameCollision());
        assertEquals("eve", refused.getRefusedUsername());
        // alice is also in directory 2, but directory 1 already holds the name, so resolving her
        // only in directory 2 is refused.
        assertTrue(lookup.resolveUserInDirectory(delegated, "alice", false).isRefusedForUsernameCollision());
        // Resolving across the directories finds alice in directory 1, where she is not refused.
        assertFound("alice", lookup.resolveUserInDirectories("alice", false));

        set("usernameCollisionHardeningEnabled", "false");
        // With hardening off, directory 2's eve is accepted even though directory 1 also has an
        // eve.
        assertFound("eve", lookup.lookupUserForKerberos("eve@EXAMPLE.COM", false));
        assertFound("alice", lookup.resolveUserInDirectory(delegated, "alice", false));
    }

    @Test
    void searchByMailResolvesOnlyAUniqueAddress() {
        // The address is given in mixed case, and alice is still found as the single match.
        List<UsernameSearchResult> unique = lookup.searchUserAccount("Alice@Example.test", UserNotFoundPolicy.CREATE,
                UserLookupAttribute.MAIL, false);
        assertEquals(1, unique.size());
        assertEquals("alice", unique.get(0).getUserProfile().getUsername());

        // Two users in directory 1 share this address, so the search is expected to give no
        // profile rather than pick one.
        List<UsernameSearchResult> twice = lookup.searchUserAccount("bob@example.test", UserNotFoundPolicy.CREATE,
                UserLookupAttribute.MAIL, false);
        assertTrue(twice.stream().allMatch(r -> r.getUserProfile() == null));
    }

    private static boolean allowed(AuthMethod method, Set<String> allow, Set<String> block, String user, Directory... dirs) {
        // The varargs directories become the allowed-directory list. A call with none passes an
        // empty list.
        return lookup.isUserInAllowedDirectoryOrGroup(List.of(dirs), hostApp, allow, block, user, method);
    }

    @Test
    void kerberosAndBasicAuthExceptionsFollowTheirMode() {
        // Each method reads its own pair of keys. The Kerberos values set in the first pass
        // therefore leave the Basic pass starting from the defaults.
        for (AuthMethod method : List.of(AuthMethod.KERBEROS, AuthMethod.BASIC_AUTH)) {
            String mode = method == AuthMethod.KERBEROS ? "kerberosUserPermissionSome" : "basicAuthPermissionSomeUsersConfig";
            String groupType = method == AuthMethod.KERBEROS ? "kerberosUserPermissionGroup" : "basicAuthPermissionGroup";
            Set<String> developers = Set.of("developers");
            // DIRECTORY is the default.
            assertTrue(allowed(method, developers, Set.of(), "alice", internal));
            // carol is refused here because carol is not in directory 1. In this mode the group
            // list does not let her in.
            assertFalse(allowed(method, developers, Set.of(), "carol", internal));
            set(mode, "GROUP");
            // In GROUP mode bob passes through developers, and the directory argument does not
            // matter.
            assertTrue(allowed(method, developers, Set.of(), "bob", delegated));
            // alice is in directory 1 but not in developers, so she fails in GROUP mode.
            assertFalse(allowed(method, developers, Set.of(), "alice", internal));
            set(groupType, "DISABLE_USERS_IN_GROUP");
            // With the group type set to disable, the block set decides and no directories are
            // given: bob, in developers, is refused and alice is let in.
            assertFalse(allowed(method, Set.of(), developers, "bob"));
            assertTrue(allowed(method, Set.of(), developers, "alice"));
            set(groupType, "ENABLE_USERS_IN_GROUP");
            set(mode, "DIRECTORY_OR_GROUP");
            assertTrue(allowed(method, developers, Set.of(), "carol", delegated));
            assertTrue(allowed(method, developers, Set.of(), "bob", delegated));
            assertFalse(allowed(method, developers, Set.of(), "alice", delegated));
            set(mode, "DIRECTORY_AND_GROUP");
            // Both checks must pass: bob in directory 1 and in developers. alice fails the group
            // check, bob with directory 2 fails the directory check, and nobody fails both.
            assertTrue(allowed(method, developers, Set.of(), "bob", internal));
            assertFalse(allowed(method, developers, Set.of(), "alice", internal));
            assertFalse(allowed(method, developers, Set.of(), "bob", delegated));
            assertFalse(allowed(method, developers, Set.of(), "nobody", internal));
        }
    }

    @Test
    void localLoginExceptionsAreTheDirectoryTheAllowListOrOutsideTheBlockList() {
        // With both lists empty only the directory counts: carol passes and bob does not.
        assertTrue(allowed(AuthMethod.LOCAL_LOGIN, Set.of(), Set.of(), "carol", delegated));
        assertFalse(allowed(AuthMethod.LOCAL_LOGIN, Set.of(), Set.of(), "bob", delegated));
        // Putting developers on the allow list lets bob in despite the directory.
        assertTrue(allowed(AuthMethod.LOCAL_LOGIN, Set.of("developers"), Set.of(), "bob", delegated));
        // With a block list, alice, who is outside the group, passes, while bob, who is in it, is
        // refused.
        assertTrue(allowed(AuthMethod.LOCAL_LOGIN, Set.of(), Set.of("developers"), "alice", delegated));
        assertFalse(allowed(AuthMethod.LOCAL_LOGIN, Set.of(), Set.of("developers"), "bob", delegated));
    }

    @Test
    void anLdapAttributeFindsTheUsernameWithTheCapturedBindPassword() throws Exception {
        // The in-memory server's base DN and bind entry must match the directory attributes set
        // below.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test");
        config.addAdditionalBindCredentials("cn=bind", "bind-secret");
        // Port 0 lets UnboundID pick a free port, which getListenPort reads back for the URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=test", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=test", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=dave,ou=people,dc=example,dc=test", "objectClass: inetOrgPerson", "uid: dave",
                "cn: Dave Dunn", "sn: Dunn", "mail: d.dunn@corp.example");
        ldap.startListening();
        try {
            // The directory holds only an encrypted password, so the plug-in can bind only after
            // it has captured the plain one under its own attribute.
            Map<String, String> attributes = new HashMap<>(Map.of("ldap.url", "ldap://localhost:" + ldap.getListenPort(),
                    "ldap.basedn", "dc=example,dc=test", "ldap.user.dn", "ou=people", "ldap.userdn", "cn=bind",
                    "ldap.user.filter", "(objectClass=inetOrgPerson)", "ldap.user.username", "uid",
                    // The host shows the plug-in only the encrypted password.
                    "ldap.password", "{AES_CBC_PKCS5Padding}c2VjcmV0"));
            // Directory 2 is swapped for a copy with these attributes. The finally block puts the
            // original back.
            host.crowd().updateDirectory(ImmutableDirectory.newBuilder(delegated).setAttributes(attributes).toDirectory());

            // The directory's password is captured when an admin saves it and opens its troubleshooting
            // page; the same steps by anyone else store nothing.
            for (PageClient browser : List.of(new PageClient(host.baseUrl()), PageClient.loggedIn(host.baseUrl(), "alice"),
                    PageClient.loggedIn(host.baseUrl(), "admin"))) {
                // Checked before each browser acts, so a value left by the anonymous or alice
                // browser would fail on the next pass.
                assertNull(host.crowd().findDirectoryById(2).getAttributes().get("ksso.ldapPassword"));
                // Sends the bind password as the LDAP form field, then opens the troubleshooting
                // page for directory 2.
                browser.post("/plugins/servlet/embedded-crowd/configure/ldap", "ldapPassword", "bind-secret");
                browser.get("/plugins/servlet/embedded-crowd/directories/troubleshoot?directoryId=2");
            }
            // Only after the admin's pass is a password stored.
            assertNotNull(host.crowd().findDirectoryById(2).getAttributes().get("ksso.ldapPassword"));

            List<UsernameSearchResult> results = lookup.searchUserAccount("d.dunn@corp.example", UserNotFoundPolicy.REJECT,
                    UserLookupAttribute.MAIL, false);
            // Only the last result is checked. It must be dave's profile from directory 2, found
            // by the mail attribute over LDAP.
            assertEquals("dave", results.get(results.size() - 1).getUserProfile().getUsername());
            assertEquals(2L, results.get(results.size() - 1).getDirectory().getId());
            // A value cannot widen the search.
            assertTrue(lookup.searchUserAccount("*", UserNotFoundPolicy.REJECT, UserLookupAttribute.MAIL, false)
                    .stream().allMatch(r -> r.getUserProfile() == null));
        } finally {
            // Runs even when an assertion fails, so later tests see directory 2 unchanged.
            // shutDown(true) also closes open connections.
            host.crowd().updateDirectory(delegated);
            ldap.shutDown(true);
        }
    }
}
