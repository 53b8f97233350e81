/*
 * The upgrade notes over the plug-in's own managers in the stand-in host, with two SAML identity
 * providers (one requiring encrypted assertions, one without an entity ID) and an OpenID Connect
 * one: the notes and releases, marking after an upgrade, verifying and replaced note ids.
 */
package org.obredor.atlaskerb.upgrade.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.ApplicationProperties;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.Version;

import standin.StandinHost;

/**
 * Every test shares one host and one Instance built in start(). The notes state and the seen
 * version are stored in that host's KerbConfManager, so forget() wipes both before each test and
 * test order does not matter.
 */
class UpgradeNotesTest {

    /**
     * Passed to update as the running release, which the tests expect to be stored as the new seen
     * version. It is newer than 8.17.0, the newest release with notes.
     */
    private static final Version RUNNING = Version.of("8.19.0");

    private static StandinHost host;
    private static KerbConfManager kcm;
    private static UpgradeNotes.Instance instance;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        // The JUnit temporary directory is the host home for the whole class, so the stored
        // settings go when the class ends.
        host = StandinHost.start(StandinHost.Settings.fromSystemProperties().home(home).ports(0, 0));
        kcm = host.getBean(KerbConfManager.class);
        IdpConfManager idpConfManager = host.getBean(IdpConfManager.class);
        // "enc" should show up in the encrypted-assertions note. "plain" has an entity ID that is
        // only a space, which the missing-entity-id note is expected to count as missing. The
        // OpenID Connect provider sets neither field.
        for (String json : new String[]{
                "{\"type\":\"saml\",\"id\":\"enc\",\"name\":\"Encrypting\",\"encryptedAssertionsRequired\":true,\"idpEntityId\":\"urn:enc\"}",
                "{\"type\":\"saml\",\"id\":\"plain\",\"name\":\"Plain\",\"idpEntityId\":\" \"}",
                "{\"type\":\"oidc\",\"id\":\"oidc\",\"name\":\"OpenID\"}"}) {
            // Each JSON text is read into an IdpConfiguration by the plug-in's own JsonWrapper
            // reader before it is stored.
            idpConfManager.updateIdpConfiguration(host.getBean(JsonWrapper.class).objectReader().readValue(json, IdpConfiguration.class));
        }
        // Written to the global plug-in settings under the prefixed key before the Instance below
        // is built.
        host.pluginSettings().createGlobalSettings().put(PluginKey.wrapKeyWithPrefixForPluginSettings("apiTokensEnabled"), "true");
        instance = UpgradeNotes.Instance.of(kcm, idpConfManager, host.getBean(ApplicationProperties.class),
                host.getBean(HostAppFactory.class).getInstance());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @BeforeEach
    void forget() {
        // Setting both to null gives a fresh start: the seen version then reads back as empty, as
        // the first update check expects.
        kcm.setUpgradeNotesState(null);
        kcm.setUpgradeNotesSeenVersion(null);
    }

    private static UpgradeNote note(String id) {
        // orElseThrow fails the test when no note has the id, rather than returning null.
        return UpgradeNotes.all(instance).stream().filter(note -> note.getId().equals(id)).findFirst().orElseThrow();
    }

    private static List<String> required(UpgradeNotesState state) {
        // Keeps the order UpgradeNotes.all gives and keeps only current note ids. An id that the
        // state requires but that no note has is dropped here, which is why the replaced-id test
        // asks isRequired directly.
        return UpgradeNotes.all(instance).stream().map(UpgradeNote::getId).filter(state::isRequired).collect(Collectors.toList());
    }

    @Test
    void seventeenNotesInThreeReleasesNewestFirst() {
        // Only 8.16.1 is checked by id; its two notes come back in this order.
        assertEquals(17, UpgradeNotes.all(instance).size());
        assertEquals(List.of("8.17.0", "8.16.1", "8.16.0"),
                UpgradeNotes.releases(instance).stream().map(Version::getVersionNumber).collect(Collectors.toList()));
        assertEquals(List.of("api-request-sessions", "api-response-codes"), UpgradeNotes.idsOf(instance, "8.16.1"));
    }

    @Test
    void encryptedAssertionsNoteListsTheIdpsThatRequireThem() {
        UpgradeNote note = note("encrypted-saml-assertions");
        // APPLIES because "enc" requires encrypted assertions. "Plain" and the OpenID Connect
        // provider are left out of the affected list.
        assertEquals(UpgradeNote.Status.APPLIES, note.getStatus());
        assertEquals(1, note.getAffected().size());
        assertEquals("Encrypting", note.getAffected().get(0).getName());
        // The relative path is built from the provider id "enc", not from its display name.
        assertEquals("providers/enc/samlsettings", note.getAffected().get(0).getRelativePath());
        assertEquals(List.of("KSSO-C8VBOH42GK"), note.getLogCodes());
        // "Plain" is the only provider listed, because its entity ID is blank. "Encrypting" has
        // "urn:enc", and the OpenID Connect provider is not counted.
        assertEquals("Plain", note("saml-missing-entity-id").getAffected().get(0).getName());
        assertEquals(1, note("saml-missing-entity-id").getAffected().size());
    }

    @Test
    void updateMarksTheApplicableNotesSinceTheSeenRelease() {
        // With no seen version, update is expected to store neither a state nor a seen version.
        UpgradeNotes.update(kcm, instance, RUNNING);
        assertNull(kcm.getUpgradeNotesState());
        assertTrue(kcm.getUpgradeNotesSeenVersion().isEmpty());

        // From 8.16.0 the newer releases are 8.16.1 and 8.17.0. The expected four ids are the two
        // 8.16.1 notes plus two more that apply to this host, listed in all()'s order.
        kcm.setUpgradeNotesSeenVersion(Version.of("8.16.0"));
        UpgradeNotes.update(kcm, instance, RUNNING);
        assertEquals(List.of("api-request-sessions", "api-response-codes", "username-collision-hardening",
                "saml-missing-entity-id"), required(UpgradeNotes.state(kcm)));
        assertEquals("8.19.0", kcm.getUpgradeNotesSeenVersion().get().getVersionNumber());

        // Nothing newer than the seen release: the stored state is left as it is.
        String stored = kcm.getUpgradeNotesState();
        // Seen is now 8.19.0, so no release is newer. A cleared state staying null shows that
        // update did not write it again.
        kcm.setUpgradeNotesState(null);
        UpgradeNotes.update(kcm, instance, RUNNING);
        assertNull(kcm.getUpgradeNotesState());
        assertFalse(stored.isEmpty());
    }

    @Test
    void verifyThenUnverifyGoThroughTheStoredState() {
        // With only unknown ids there is nothing to record, so no state is stored.
        UpgradeNotes.verify(kcm, instance, List.of("no-such-note"), "admin", "2024-05-01", "checked");
        assertNull(kcm.getUpgradeNotesState());

        List<String> ids = new ArrayList<>(UpgradeNotes.idsOf(instance, "8.16.1"));
        ids.add("no-such-note");
        // The unknown id among the known ones is skipped. Each known note gets the same by, date
        // and action.
        UpgradeNotes.verify(kcm, instance, ids, "admin", "2024-05-01", "ran the integrations");
        UpgradeNotesState state = UpgradeNotes.state(kcm);
        assertEquals("admin", state.getVerification("api-response-codes").getBy());
        assertEquals("ran the integrations", state.getVerification("api-request-sessions").getAction());
        assertNull(state.getVerification("no-such-note"));

        // Unverifying turns one note's verification into an unverification with its own by and
        // date. The other note's verification stays unchanged.
        UpgradeNotes.unverify(kcm, "api-response-codes", "root", "2024-05-02");
        state = UpgradeNotes.state(kcm);
        assertNull(state.getVerification("api-response-codes"));
        assertEquals("root", state.getUnverification("api-response-codes").getBy());
        assertEquals("2024-05-02", state.getUnverification("api-response-codes").getDate());
        assertEquals("2024-05-01", state.getVerification("api-request-sessions").getDate());
        // Parsing the serialized text and serializing it again must give the same text.
        assertEquals(state.serialize(), UpgradeNotesState.parse(state.serialize()).serialize());

        // Verifying the note again is expected to clear its unverification record.
        UpgradeNotes.verify(kcm, instance, List.of("api-response-codes"), "admin", "2024-05-03", "again");
        assertNull(UpgradeNotes.state(kcm).getUnverification("api-response-codes"));
    }

    @Test
    void aReplacedNoteIdIsRequiredAsItsReplacements() {
        UpgradeNotesState old = UpgradeNotesState.parse("");
        // saml-response-checks should come back as its two replacements. retired-note matches no
        // note and should vanish. proxy-count is still a current id and should stay.
        old.require(List.of("saml-response-checks", "retired-note", "proxy-count"));
        kcm.setUpgradeNotesState(old.serialize());
        // 8.17.0 is the newest release, so no note is newly marked. Any change to the required ids
        // comes only from rewriting the replaced ones.
        kcm.setUpgradeNotesSeenVersion(Version.of("8.17.0"));

        UpgradeNotes.update(kcm, instance, RUNNING);
        assertEquals(List.of("saml-issuer", "saml-single-assertion", "proxy-count"), required(UpgradeNotes.state(kcm)));
        assertFalse(UpgradeNotes.state(kcm).isRequired("saml-response-checks"));
        assertFalse(UpgradeNotes.state(kcm).isRequired("retired-note"));
    }
}
