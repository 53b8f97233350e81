/*
 * SAML login through the SP servlet in the stand-in host, answered by the IdP stand-in: a test
 * login, a real login (refused for want of a licence), responses that fail validation, and behind
 * the licence the evaluation and post-processing of a validated response.
 */
package org.obredor.atlaskerb.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import obredor.shaded.org.opensaml.saml.saml2.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.postprocessing.SsoLoginPostProcessor;
import org.obredor.atlaskerb.identityproviders.postprocessing.SsoPostProcessingResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.samllib.validation.SamlResponseValidationResult;

import standin.SamlIdpStandin;
import standin.StandinHost;

/**
 * Public, so the single-logout test can reuse the helpers on its own host through useHost and
 * saveIdp. Host and IdP are static, so the helpers serve one host at a time. The "t" IdP accepts
 * unsolicited responses; "strict" refuses them.
 */
public class SamlLoginTest {

    private static StandinHost host;
    private static SamlIdpStandin idp;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        // useHost must come first, because saveIdp reads idp's entity ID and certificate.
        useHost(StandinHost.start(StandinHost.Settings.fromSystemProperties().home(home).ports(0, 0)));
        // With the scheduler shut down, no scheduled work runs on the host during these tests.
        host.scheduler().shutdown();
        saveIdp("t", "");
        // Same as "t" plus rejectUnsolicitedResponses, so a response without InResponseTo fails
        // only here.
        saveIdp("strict", ",\"rejectUnsolicitedResponses\":true");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** The host (and its IdP stand-in) the helpers below work on. */
    public static void useHost(StandinHost standinHost) {
        host = standinHost;
        // Cached so that every helper signs with the IdP the current host trusts.
        idp = host.idp();
    }

    /** A SAML IdP trusting the IdP stand-in's certificate. */
    public static void saveIdp(String id, String more) throws Exception {
        String json = "{\"type\":\"saml\",\"id\":\"" + id + "\",\"name\":\"IdP " + id + "\",\"enabled\":true,\"singleLogoutEnabled\":true,"
                + "\"idpUrl\":\"" + host.baseUrl() + "/standin-idp/sso\",\"idpSingleLogoutServiceURL\":\"" + host.baseUrl() + "/standin-idp/slo\","
                + "\"idpEntityId\":\"" + idp.entityId() + "\",\"signingCerts\":[\"" + Base64.getEncoder().encodeToString(idp.certificate()) + "\"]" + more + "}";
        host.getBean(IdpConfManager.class).updateIdpConfiguration(host.getBean(JsonWrapper.class).objectReader().readValue(json, IdpConfiguration.class));
    }

    static HttpClient browser() {
        // Each browser has its own cookie manager and so its own session. HttpClient's default
        // policy follows no redirects, so tests see every 302.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /**
     * Returns whatever status comes back; callers check it.
     */
    public static HttpResponse<String> get(HttpClient browser, String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> post(HttpClient browser, String url, String form) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * One SP URL per IdP id. A GET starts the login there, and the IdP's response is POSTed back
     * to the same URL.
     */
    static String acs(String id) {
        return host.baseUrl() + "/plugins/servlet/no.obredor.saml/sp/" + id + "/login";
    }

    /** Starts a login; the ID of the AuthnRequest the SP sent to the IdP stand-in. */
    static String startLogin(HttpClient browser, String id, String query) throws Exception {
        // The query is appended raw, so it must be empty or start with "?".
        HttpResponse<String> start = get(browser, acs(id) + query);
        assertEquals(302, start.statusCode());
        String location = start.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith(host.baseUrl() + "/standin-idp/sso?SAMLRequest="), location);
        // The redirect-binding value is URL-decoded, Base64-decoded, then inflated as raw DEFLATE
        // (Inflater(true) expects no zlib header).
        Matcher m = Pattern.compile("SAMLRequest=([^&]+)").matcher(location);
        // The find result is not checked. Without a match, group throws IllegalStateException,
        // which fails the test.
        m.find();
        byte[] deflated = Base64.getDecoder().decode(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8));
        String xml = new String(new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true)).readAllBytes(), StandardCharsets.UTF_8);
        // The leading space makes the attribute name exactly ID, so names that merely end in ID do
        // not match.
        Matcher idMatcher = Pattern.compile(" ID=\"([^\"]+)\"").matcher(xml);
        idMatcher.find();
        return idMatcher.group(1);
    }

    /**
     * The response is URL-encoded but the relay state is not. A null relay state leaves the
     * parameter out.
     */
    static HttpResponse<String> postResponse(HttpClient browser, String id, String encoded, String relayState) throws Exception {
        return post(browser, acs(id), "SAMLResponse=" + URLEncoder.encode(encoded, StandardCharsets.UTF_8)
                + (relayState == null ? "" : "&RelayState=" + relayState));
    }

    @Test
    void testLoginIsRecordedWithItsEvaluationWithoutALicence() throws Exception {
        HttpClient admin = browser();
        // The admin session is what lets "?test" start a test login and later view its result
        // page.
        post(admin, host.baseUrl() + "/j_atl_security_check", "j_username=admin&j_password=admin-pass");
        String requestId = startLogin(admin, "t", "?test");

        // Answers the AuthnRequest by its ID. The "test" relay state keeps the login a test login.
        HttpResponse<String> answer = postResponse(admin, "t", idp.signAndEncode(idp.response("alice", requestId, acs("t"), acs("t"))), "test");

        assertEquals(302, answer.statusCode());
        // A test login does not log anyone in; it redirects to the result page keyed by the
        // request ID.
        assertEquals(host.baseUrl() + "/plugins/servlet/no.obredor.saml/evaluate/t/" + requestId + "/result", answer.headers().firstValue("Location").orElseThrow());
        // The records are one JSON string in the global plugin settings, under the prefixed key
        // samlTestRecords.<idp id>.
        String records = (String) host.pluginSettings().createGlobalSettings().get(PluginKey.wrapKeyWithPrefixForPluginSettings("samlTestRecords.t"));
        assertTrue(records.contains("\"evaluation\":\"SUCCESS\"") && records.contains("\"principal\":\"alice\""), records);
        // An empty validationResults list means validation reported nothing for this response.
        assertTrue(records.contains("\"validationResults\":[]"), records);

        String page = get(admin, answer.headers().firstValue("Location").orElseThrow()).body();
        assertTrue(page.contains("<p id=\"evaluation\">SUCCESS</p>") && page.contains("Resolved user: alice"), page);
        // An unknown request ID gives a message instead of an error status.
        assertTrue(get(admin, host.baseUrl() + "/plugins/servlet/no.obredor.saml/evaluate/t/unknown/result").body()
                .contains("No test login unknown"));
    }

    @Test
    void realLoginEndsOnTheLicenceRefusalAndItsReplayIsRefused() throws Exception {
        HttpClient browser = browser();
        String encoded = idp.signAndEncode(idp.response("bob", startLogin(browser, "t", "?target=/projects"), acs("t"), acs("t")));

        // The relay state carries the target from the start query.
        HttpResponse<String> answer = postResponse(browser, "t", encoded, "/projects");
        // Validation passes and the licence then refuses, giving a 401.
        assertEquals(401, answer.statusCode());
        assertTrue(answer.body().contains("license is not valid"), answer.body());

        // Posting the same signed response again fails with RESPONSE_REPLAYED. Its ID was recorded
        // even though the first login was refused.
        HttpResponse<String> replay = postResponse(browser, "t", encoded, "/projects");
        assertEquals(401, replay.statusCode());
        assertTrue(replay.body().contains("RESPONSE_REPLAYED"), replay.body());
    }

    @Test
    void responsesFailingValidationGiveTheirMessagesOnThe401Page() throws Exception {
        HttpClient browser = browser();
        // The issuer is changed on the response and the assertion before signing, so the signature
        // holds and only the issuer is wrong.
        Response wrongIssuer = idp.response("bob", startLogin(browser, "t", ""), acs("t"), acs("t"));
        wrongIssuer.getIssuer().setValue("https://elsewhere.example/idp");
        wrongIssuer.getAssertions().get(0).getIssuer().setValue("https://elsewhere.example/idp");
        assertFails(postResponse(browser, "t", idp.signAndEncode(wrongIssuer), null), "KSSO-FYVKRCPHG9");

        // The third argument names another host's SP URL, so the destination does not match this
        // SP.
        Response elsewhere = idp.response("bob", startLogin(browser, "t", ""), "https://other.example/plugins/servlet/no.obredor.saml/sp/t/login", acs("t"));
        assertFails(postResponse(browser, "t", idp.signAndEncode(elsewhere), null), "KSSO-G9C6H7ZA9Z");

        // The InResponseTo names a request this SP never sent.
        assertFails(postResponse(browser, "t", idp.signAndEncode(idp.response("bob", "_neverSent", acs("t"), acs("t"))), null), "KSSO-SAGK9CUBWH");

        // A null InResponseTo makes the response unsolicited, which only "strict" refuses.
        assertFails(postResponse(browser, "strict", idp.signAndEncode(idp.response("bob", null, acs("strict"), acs("strict"))), null),
                "KSSO-SMJ26YXY4F");
    }

    @Test
    void aSignatureByAKeyTheIdpConfigurationDoesNotTrustIsRefused(@TempDir Path other) throws Exception {
        SamlIdpStandin stranger = new SamlIdpStandin(other.resolve("stranger.p12"), host::baseUrl, host.crowd());
        HttpClient browser = browser();
        String encoded = stranger.signAndEncode(stranger.response("bob", startLogin(browser, "t", ""), acs("t"), acs("t")));
        assertFails(postResponse(browser, "t", encoded, null), "[RESPONSE_SIGNATURE_INVALID]");
    }

    static void assertFails(HttpResponse<String> answer, String text) {
        // The body is passed as the failure message, so a failing run shows the page.
        assertEquals(401, answer.statusCode(), answer.body());
        assertTrue(answer.body().contains(text), answer.body());
    }

    @Test
    void behindTheLicenceAValidatedResponseForASeededUserLogsInAndAnUnknownUserIsRefused() throws Exception {
        // Calls the evaluator and the post-processor directly, skipping the servlet and its
        // licence check.
        SamlIdpConfiguration config = host.getBean(IdpConfManager.class).getSamlIdpById("t");
        SAMLResponseEvaluator evaluator = host.getBean(SAMLResponseEvaluator.class);
        SsoLoginPostProcessor postProcessor = host.getBean(SsoLoginPostProcessor.class);

        SamlResponseValidationResult bob = new SamlResponseValidationResult(null, null);
        bob.getAssertions().addAll(idp.response("bob", "_x", acs("t"), acs("t")).getAssertions());
        SAMLResponseEvaluationResult found = evaluator.evaluate(config, bob, true);
        SsoPostProcessingResult login = postProcessor.processSsoLoginAttempt(config, found, "/projects");
        assertEquals(SsoPostProcessingResult.ExitCondition.SSO_LOGIN, login.getExitCondition());
        // bob resolves to the host's own user of that name, and the target URL passes through
        // unchanged.
        assertEquals("bob", login.getEvaluationResult().getResolvedPrincipalEntry().getPrincipal().orElseThrow().getName());
        assertEquals("/projects", login.getTargetUrl());

        SamlResponseValidationResult nobody = new SamlResponseValidationResult(null, null);
        nobody.getAssertions().addAll(idp.response("nobody", "_x", acs("t"), acs("t")).getAssertions());
        // "nobody" is not a host user, so post-processing refuses. A null target is accepted, and
        // the message names the user.
        SsoPostProcessingResult refused = postProcessor.processSsoLoginAttempt(config, evaluator.evaluate(config, nobody, true), null);
        assertEquals(SsoPostProcessingResult.ExitCondition.REFUSED, refused.getExitCondition());
        assertTrue(refused.getMessage().contains("nobody"), refused.getMessage());
    }
}
