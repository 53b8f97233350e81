/*
 * Replacement for the maker's SAML service-provider library: the assertion consumer service. It
 * reads the SAML Response posted to the SP, decrypts its assertions, checks it (status, issuers,
 * signatures, destination, recipient, audience, time limits, assertion count, InResponseTo and
 * replay), records each failure with its model in a SamlResponseValidationResult, and hands the
 * result to the SPI's success or failure callback.
 */
package org.obredor.samllib;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import obredor.shaded.org.opensaml.core.xml.XMLObject;
import obredor.shaded.org.opensaml.saml.saml2.core.Assertion;
import obredor.shaded.org.opensaml.saml.saml2.core.Audience;
import obredor.shaded.org.opensaml.saml.saml2.core.AudienceRestriction;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnStatement;
import obredor.shaded.org.opensaml.saml.saml2.core.Conditions;
import obredor.shaded.org.opensaml.saml.saml2.core.EncryptedAssertion;
import obredor.shaded.org.opensaml.saml.saml2.core.EncryptedElementType;
import obredor.shaded.org.opensaml.saml.saml2.core.Issuer;
import obredor.shaded.org.opensaml.saml.saml2.core.NameID;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;
import obredor.shaded.org.opensaml.saml.saml2.core.StatusCode;
import obredor.shaded.org.opensaml.saml.saml2.core.SubjectConfirmation;
import obredor.shaded.org.opensaml.saml.saml2.core.SubjectConfirmationData;
import obredor.shaded.org.opensaml.saml.saml2.encryption.Decrypter;
import obredor.shaded.org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.storage.ReplayCache;
import obredor.shaded.org.opensaml.xmlsec.encryption.EncryptedData;
import obredor.shaded.org.opensaml.xmlsec.encryption.EncryptedKey;
import obredor.shaded.org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import obredor.shaded.org.opensaml.xmlsec.encryption.support.DecryptionException;
import obredor.shaded.org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import obredor.shaded.org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import obredor.shaded.org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;

import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.ResultType;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlResponseValidationResult;

final class ResponseValidator {

    /** How far the IdP's clock may run ahead of this one, and how late a time limit may be met. */
    static final Duration CLOCK_SKEW = Duration.ofSeconds(60);

    /** RSA 1.5 key transport and CBC block ciphers, refused unless the SPI allows weak algorithms. */
    static final Set<String> WEAK_ENCRYPTION_ALGORITHMS = Set.of(
            "http://www.w3.org/2001/04/xmlenc#rsa-1_5",
            "http://www.w3.org/2001/04/xmlenc#aes128-cbc",
            "http://www.w3.org/2001/04/xmlenc#aes192-cbc",
            "http://www.w3.org/2001/04/xmlenc#aes256-cbc",
            "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");

    private final ServiceProviderSpi spi;
    private final HttpServletRequestFacade req;
    private final HttpServletResponseFacade res;
    private final SamlResponseValidationResult result;
    private final Instant now = Instant.now();

    ResponseValidator(ServiceProviderSpi spi, HttpServletRequestFacade req, HttpServletResponseFacade res) {
        this.spi = spi;
        this.req = req;
        this.res = res;
        this.result = new SamlResponseValidationResult(req, res);
    }

    /** Validates the posted Response and calls the SPI's success or failure callback. */
    void run() throws IOException {
        validate();
        if (result.getResults().isEmpty()) {
            spi.responseValidationSucceded(result, req, res);
        } else {
            spi.responseValidationFailed(result);
        }
    }

    SamlResponseValidationResult validate() {
        result.setRelayState(req.getParameter("RelayState"));
        XMLObject message;
        try {
            message = SamlBindings.decode(req, "SAMLResponse");
        } catch (IOException | IllegalArgumentException e) {
            add(ResultType.MESSAGE_INVALID, "error", e.getMessage());
            return result;
        }
        if (!(message instanceof Response) || ((Response) message).getID() == null) {
            add(ResultType.MESSAGE_INVALID, "error", "The SAMLResponse is not a SAML 2.0 Response with an ID");
            return result;
        }
        Response response = (Response) message;
        result.setResponseObject(response);
        result.setAuthnRequestID(blankToNull(response.getInResponseTo()));

        StatusCode status = response.getStatus() == null ? null : response.getStatus().getStatusCode();
        if (status == null || !StatusCode.SUCCESS.equals(status.getValue())) {
            add(ResultType.STATUS_CODE_NOT_SUCCESS, "status", response.getStatus(), "statusCode", status == null ? null : status.getValue());
            return result;
        }

        String acs = spi.getACSLocation(req);
        String expectedIssuer = spi.getExpectedIdpIssuer();
        Issuer issuer = response.getIssuer();
        if (expectedIssuer != null && issuer != null && !expectedIssuer.equals(issuer.getValue())) {
            add(ResultType.RESPONSE_ISSUER_UNEXPECTED_VALUE, "issuer", issuer.getValue(), "expectedIssuer", expectedIssuer);
        }
        // A signed Response must name its Destination; an unsigned one may leave it out.
        if (response.getDestination() != null ? !response.getDestination().equals(acs) : response.isSigned()) {
            add(ResultType.RESPONSE_DESTINATION_INVALID, "destination", response.getDestination(), "expectedDestination", acs);
        }
        if (response.isSigned()) {
            String error = SamlBindings.checkXmlSignature(response.getSignature(), spi.getIdentityProviderCredentials(response.getSignature()));
            if (error != null) {
                add(ResultType.RESPONSE_SIGNATURE_INVALID, "error", error);
            }
        }
        checkIssueInstant(response.getIssueInstant(), ResultType.RESPONSE_ISSUE_INSTANT_INVALID);

        List<Assertion> assertions = new ArrayList<>(response.getAssertions());
        if (!assertions.isEmpty() && spi.isEncryptedAssertionsRequired()) {
            add(ResultType.ASSERTION_NOT_ENCRYPTED);
        }
        List<Assertion> decrypted = new ArrayList<>();
        for (EncryptedAssertion encrypted : response.getEncryptedAssertions()) {
            Assertion assertion = decrypt(encrypted);
            if (assertion != null) {
                decrypted.add(assertion);
            }
        }
        // The decrypted assertions join the Response's own, so whoever reads the Response sees them.
        response.getAssertions().addAll(decrypted);
        assertions.addAll(decrypted);
        result.getAssertions().addAll(assertions);

        if (assertions.isEmpty()) {
            if (!result.contains(ResultType.ASSERTION_DECRYPT_FAILED)) {
                add(ResultType.ASSERTION_MISSING);
            }
            return result;
        }
        if (assertions.size() > 1 && !spi.isMultipleAssertionsAllowed()) {
            add(ResultType.MULTIPLE_ASSERTIONS, "count", assertions.size());
        }
        for (Assertion assertion : assertions) {
            checkAssertion(assertion, response.isSigned(), acs, expectedIssuer);
        }
        result.setSessionIdentification(sessionIdentification(assertions.get(0)));

        // Replay and the login request are checked last, so that a response failing for another
        // reason neither uses up its request nor is remembered.
        if (result.getResults().isEmpty()) {
            checkReplay(response, assertions);
        }
        if (result.getResults().isEmpty() && result.getAuthnRequestID() != null
                && !spi.getAuthnStateCache(req).consumeRequestId(result.getAuthnRequestID())) {
            add(ResultType.SUBJECT_CONFIRMATION_DATA_UNEXPECTED_IN_RESPONSE_TO, "inResponseTo", result.getAuthnRequestID());
        }
        return result;
    }

    private Assertion decrypt(EncryptedAssertion encrypted) {
        if (!spi.isWeakEncryptionAlgorithmsAllowed()) {
            List<String> weak = weakAlgorithms(encrypted);
            if (!weak.isEmpty()) {
                add(ResultType.ASSERTION_DECRYPT_FAILED, "error", "weak encryption algorithm", "algorithms", weak);
                return null;
            }
        }
        Credential key = spi.getSigningCredential();
        if (key == null) {
            add(ResultType.ASSERTION_DECRYPT_FAILED, "error", "no key to decrypt with");
            return null;
        }
        Decrypter decrypter = new Decrypter(null, new StaticKeyInfoCredentialResolver(key),
                new ChainingEncryptedKeyResolver(List.of(new InlineEncryptedKeyResolver(),
                        new EncryptedElementTypeEncryptedKeyResolver(), new SimpleRetrievalMethodEncryptedKeyResolver())));
        // The assertion becomes the root of its own document, so its signature can be checked.
        decrypter.setRootInNewDocument(true);
        try {
            return decrypter.decrypt(encrypted);
        } catch (DecryptionException | RuntimeException e) {
            add(ResultType.ASSERTION_DECRYPT_FAILED, "error", String.valueOf(e.getMessage()));
            return null;
        }
    }

    private static List<String> weakAlgorithms(EncryptedElementType encrypted) {
        List<String> algorithms = new ArrayList<>();
        EncryptedData data = encrypted.getEncryptedData();
        if (data == null) {
            return algorithms;
        }
        List<EncryptedKey> keys = new ArrayList<>(encrypted.getEncryptedKeys());
        if (data.getKeyInfo() != null) {
            keys.addAll(data.getKeyInfo().getEncryptedKeys());
        }
        List<String> used = new ArrayList<>();
        if (data.getEncryptionMethod() != null) {
            used.add(data.getEncryptionMethod().getAlgorithm());
        }
        for (EncryptedKey key : keys) {
            if (key.getEncryptionMethod() != null) {
                used.add(key.getEncryptionMethod().getAlgorithm());
            }
        }
        for (String algorithm : used) {
            if (WEAK_ENCRYPTION_ALGORITHMS.contains(algorithm) && !algorithms.contains(algorithm)) {
                algorithms.add(algorithm);
            }
        }
        return algorithms;
    }

    private void checkAssertion(Assertion assertion, boolean responseSigned, String acs, String expectedIssuer) {
        String issuer = assertion.getIssuer() == null ? null : assertion.getIssuer().getValue();
        if (expectedIssuer != null && !expectedIssuer.equals(issuer)) {
            add(ResultType.ASSERTION_ISSUER_UNEXPECTED_VALUE, "issuer", issuer, "expectedIssuer", expectedIssuer);
        }
        if (assertion.isSigned()) {
            String error = SamlBindings.checkXmlSignature(assertion.getSignature(), spi.getIdentityProviderCredentials(assertion.getSignature()));
            if (error != null) {
                add(ResultType.ASSERTION_SIGNATURE_INVALID, "error", error);
            }
        } else if (!responseSigned) {
            add(ResultType.SIGNATURE_MISSING);
        }
        checkIssueInstant(assertion.getIssueInstant(), ResultType.ASSERTION_ISSUE_INSTANT_INVALID);

        Conditions conditions = assertion.getConditions();
        if (conditions != null && (conditions.getNotBefore() != null && conditions.getNotBefore().isAfter(now.plus(CLOCK_SKEW))
                || conditions.getNotOnOrAfter() != null && !conditions.getNotOnOrAfter().isAfter(now.minus(CLOCK_SKEW)))) {
            add(ResultType.ASSERTION_CONDITIONS_NOT_MET, "notBefore", conditions.getNotBefore(),
                    "notOnOrAfter", conditions.getNotOnOrAfter(), "now", now);
        }
        checkAudience(conditions);
        checkSubjectConfirmation(assertion, acs);
    }

    /** Every AudienceRestriction must name this SP, and there must be at least one. */
    private void checkAudience(Conditions conditions) {
        String expected = spi.getIssuerName(req);
        List<String> audiences = new ArrayList<>();
        boolean ok = conditions != null && !conditions.getAudienceRestrictions().isEmpty();
        for (AudienceRestriction restriction : conditions == null ? List.<AudienceRestriction>of() : conditions.getAudienceRestrictions()) {
            boolean named = false;
            for (Audience audience : restriction.getAudiences()) {
                audiences.add(audience.getURI());
                named |= expected.equals(audience.getURI());
            }
            ok &= named;
        }
        if (!ok) {
            add(ResultType.SUBJECT_CONFIRMATION_DATA__ASSERTION_MISSING_AUDIENCE_RESTRICTION,
                    "audiences", audiences, "expectedAudience", expected);
        }
    }

    /** One bearer confirmation must pass; when none does, the first one's failures are reported. */
    private void checkSubjectConfirmation(Assertion assertion, String acs) {
        List<Map<ResultType, Map<String, Object>>> failures = new ArrayList<>();
        if (assertion.getSubject() != null) {
            for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
                if (!SubjectConfirmation.METHOD_BEARER.equals(confirmation.getMethod())) {
                    continue;
                }
                Map<ResultType, Map<String, Object>> failed = new LinkedHashMap<>();
                SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
                String recipient = data == null ? null : data.getRecipient();
                if (!acs.equals(recipient)) {
                    failed.put(ResultType.SUBJECT_CONFIRMATION_DATA_UNEXPECTED_RECIPIENT, model("recipient", recipient, "expectedRecipient", acs));
                }
                if (data != null && data.getNotOnOrAfter() != null && !data.getNotOnOrAfter().isAfter(now.minus(CLOCK_SKEW))) {
                    failed.put(ResultType.SUBJECT_CONFIRMATION_DATA_EXPIRED, model("notOnOrAfter", data.getNotOnOrAfter(), "now", now));
                }
                String inResponseTo = data == null ? null : blankToNull(data.getInResponseTo());
                if (inResponseTo != null && result.getAuthnRequestID() == null) {
                    result.setAuthnRequestID(inResponseTo);
                } else if (inResponseTo != null && !inResponseTo.equals(result.getAuthnRequestID())) {
                    failed.put(ResultType.SUBJECT_CONFIRMATION_DATA_UNEXPECTED_IN_RESPONSE_TO, model("inResponseTo", inResponseTo));
                }
                if (failed.isEmpty()) {
                    return;
                }
                failures.add(failed);
            }
        }
        if (failures.isEmpty()) {
            add(ResultType.SUBJECT_CONFIRMATION_MISSING);
        } else {
            failures.get(0).forEach(result::addResult);
        }
    }

    /** Issued no longer ago than the SPI's lifetime, and not later than the clock skew allows. */
    private void checkIssueInstant(Instant issueInstant, ResultType type) {
        Duration lifetime = Duration.ofMillis(spi.getIssueInstantLifeTimeMs());
        if (issueInstant == null || issueInstant.isBefore(now.minus(lifetime)) || issueInstant.isAfter(now.plus(CLOCK_SKEW))) {
            add(type, "issueInstant", issueInstant, "now", now);
        }
    }

    /**
     * The Response and assertion IDs are remembered until every accepted copy would fail the
     * IssueInstant check anyway.
     */
    private void checkReplay(Response response, List<Assertion> assertions) {
        ReplayCache cache = spi.getReplayCache();
        Instant expires = now.plusMillis(spi.getIssueInstantLifeTimeMs()).plus(CLOCK_SKEW).plus(CLOCK_SKEW);
        if (!cache.check("samllib-response", response.getID(), expires)) {
            add(ResultType.RESPONSE_REPLAYED, "id", response.getID());
        }
        for (Assertion assertion : assertions) {
            if (assertion.getID() == null || !cache.check("samllib-assertion", assertion.getID(), expires)) {
                add(ResultType.ASSERTION_REPLAYED, "id", assertion.getID());
            }
        }
    }

    /** The NameID and SessionIndex of the assertion; null when its subject has no plain NameID. */
    private SAMLSessionIdentification sessionIdentification(Assertion assertion) {
        NameID nameId = assertion.getSubject() == null ? null : assertion.getSubject().getNameID();
        if (nameId == null || nameId.getValue() == null) {
            return null;
        }
        String sessionIndex = null;
        for (AuthnStatement statement : assertion.getAuthnStatements()) {
            if (statement.getSessionIndex() != null) {
                sessionIndex = statement.getSessionIndex();
                break;
            }
        }
        return new SAMLSessionIdentification(spi.getIdentityProviderId(), nameId.getValue(), nameId.getFormat(),
                nameId.getNameQualifier(), nameId.getSPNameQualifier(), sessionIndex);
    }

    private void add(ResultType type, Object... keysAndValues) {
        result.addResult(type, model(keysAndValues));
    }

    static Map<String, Object> model(Object... keysAndValues) {
        Map<String, Object> model = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            model.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return model;
    }

    static String blankToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value;
    }
}
