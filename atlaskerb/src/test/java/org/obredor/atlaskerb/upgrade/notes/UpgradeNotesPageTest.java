/*
 * The upgrade notes page in the stand-in host: after an upgrade, the encrypted-assertions note is
 * required with its SAML IdP listed, and the admin verifies the notes of one release.
 */
package org.obredor.atlaskerb.upgrade.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PageClient;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.Version;

import standin.StandinHost;

/**
 * Each test starts its own host, which finally stops even when an assertion fails.
 */
class UpgradeNotesPageTest {

    private static final String PAGE = "/plugins/servlet/atlaskerb/upgrade-notes";

    @Test
    void anUpgradeRequiresTheNoteAndTheAdminVerifiesIt(@TempDir Path home) throws Exception {
        StandinHost host = StandinHost.start(StandinHost.Settings.fromSystemProperties().home(home).ports(0, 0));
        try {
            // The note on encrypted assertions applies only because this SAML IdP requires
            // encrypted assertions.
            host.getBean(IdpConfManager.class).updateIdpConfiguration(host.getBean(JsonWrapper.class).objectReader().readValue(
                    "{\"type\":\"saml\",\"id\":\"enc\",\"name\":\"Encrypting\",\"encryptedAssertionsRequired\":true}",
                    IdpConfiguration.class));
            KerbConfManager kcm = host.getBean(KerbConfManager.class);
            // Marks the notes as seen only up to 8.15.0, so the page lists the later releases,
            // newest first.
            kcm.setUpgradeNotesSeenVersion(Version.of("8.15.0"));
            PageClient admin = PageClient.loggedIn(host.baseUrl(), "admin");

            String page = admin.get(PAGE).body();
            assertTrue(page.indexOf("Release 8.17.0") < page.indexOf("Release 8.16.0"));
            // Cuts out the note's block, from its id to the first "</div>" after it.
            String note = page.substring(page.indexOf("id=\"note-encrypted-saml-assertions\""));
            note = note.substring(0, note.indexOf("</div>"));
            assertTrue(note.contains("Status: APPLIES; <strong>required</strong>"));
            assertTrue(note.contains("<a href=\"/plugins/servlet/atlaskerb/providers/enc/samlsettings\">Encrypting</a>"));

            // The form token is read from the page's hidden field.
            String token = PageClient.hidden(page, "atl_token");
            String stored = kcm.getUpgradeNotesState();
            // Without any ids, the post still redirects, and the stored state is left unchanged.
            assertEquals(302, admin.post(PAGE, "atl_token", token, "release", "8.16.0", "verifyAction", "nothing").statusCode());
            assertEquals(stored, kcm.getUpgradeNotesState());

            // Only the release's own notes are verified.
            admin.post(PAGE, "atl_token", token, "release", "8.16.0", "verifyAction", "logged in",
                    "ids", "encrypted-saml-assertions", "ids", "api-response-codes");
            assertTrue(admin.get(PAGE).body().contains("Verified by admin on "));
            // The recorded action is the verifyAction text given in the post.
            assertEquals("logged in", UpgradeNotes.state(kcm).getVerification("encrypted-saml-assertions").getAction());
            // getVerification returns null for a note that was never verified.
            assertEquals(null, UpgradeNotes.state(kcm).getVerification("api-response-codes"));
        } finally {
            host.stop();
        }
    }
}
