/*
 * Replacement for the maker's SAML service-provider library: SAML single logout for the SP. It
 * starts a logout (a signed LogoutRequest for the user's SAML session, sent by HTTP-Redirect after
 * the local session is ended), checks the IdP's LogoutResponse, and answers a LogoutRequest the
 * IdP sends, ending the local session when it names it.
 */
package org.obredor.samllib;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import obredor.shaded.org.opensaml.core.xml.XMLObject;
import obredor.shaded.org.opensaml.saml.common.SignableSAMLObject;
import obredor.shaded.org.opensaml.saml.saml2.core.Issuer;
import obredor.shaded.org.opensaml.saml.saml2.core.LogoutRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.LogoutResponse;
import obredor.shaded.org.opensaml.saml.saml2.core.NameID;
import obredor.shaded.org.opensaml.saml.saml2.core.SessionIndex;
import obredor.shaded.org.opensaml.saml.saml2.core.Status;
import obredor.shaded.org.opensaml.saml.saml2.core.StatusCode;
import obredor.shaded.org.opensaml.saml.saml2.core.StatusResponseType;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.LogoutRequestBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.LogoutResponseBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.NameIDBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.SessionIndexBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.StatusBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.StatusCodeBuilder;

import org.obredor.samllib.crossplatform.SamlTimeUtils;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.ResultType;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlLogoutValidationResult;

final class SingleLogout {

    private final ServiceProviderSpi spi;
    private final HttpServletRequestFacade req;
    private final HttpServletResponseFacade res;
    private final SamlLogoutValidationResult result;
    private final Instant now = Instant.now();

    SingleLogout(ServiceProviderSpi spi, HttpServletRequestFacade req, HttpServletResponseFacade res) {
        this.spi = spi;
        this.req = req;
        this.res = res;
        this.result = new SamlLogoutValidationResult(spi, req, res);
    }

    /**
     * SP-initiated logout: ends the local session and sends the IdP a LogoutRequest naming the
     * user's SAML session. Without single logout or without a known SAML session the local session
     * is still ended, and logoutFailed says why.
     */
    void start() throws IOException {
        String idpLogoutUrl = spi.getIdpSingleLogoutServiceURL();
        Optional<SAMLSessionIdentification> session = spi.getSessionIdentification(req);
        if (!spi.isSingleLogoutEnabled() || ResponseValidator.blankToNull(idpLogoutUrl) == null) {
            spi.invalidateSession(req, res);
            fail(ResultType.SINGLE_LOGOUT_NOT_ENABLED);
            return;
        }
        if (session.isEmpty()) {
            spi.invalidateSession(req, res);
            fail(ResultType.SESSION_IDENTIFICATION_MISSING);
            return;
        }
        SAMLSessionIdentification id = session.get();
        LogoutRequest request = new LogoutRequestBuilder().buildObject();
        request.setID(spi.nextSamlRequestId());
        request.setIssueInstant(SamlTimeUtils.now());
        request.setDestination(idpLogoutUrl);
        request.setIssuer(issuer());
        NameID nameId = new NameIDBuilder().buildObject();
        nameId.setValue(id.getNameId());
        nameId.setFormat(id.getNameIdFormat());
        nameId.setNameQualifier(id.getNameQualifier());
        nameId.setSPNameQualifier(id.getSpNameQualifier());
        request.setNameID(nameId);
        if (id.getSessionIndex() != null) {
            SessionIndex sessionIndex = new SessionIndexBuilder().buildObject();
            sessionIndex.setValue(id.getSessionIndex());
            request.getSessionIndexes().add(sessionIndex);
        }
        String relayState = spi.getRelayState(req, request);
        spi.getAuthnStateCache(req).storeRequestId(request.getID(), res);
        spi.invalidateSession(req, res);
        SamlBindings.sendRedirect(request, "SAMLRequest", idpLogoutUrl, relayState, spi.getSigningCredential(), res);
    }

    /** The IdP's answer to start(): logoutSuccess when it is valid and says Success, else logoutFailed. */
    void handleLogoutResponse() throws IOException {
        XMLObject message = read("SAMLResponse");
        if (message == null) {
            return;
        }
        if (!(message instanceof LogoutResponse)) {
            fail(ResultType.MESSAGE_INVALID, "error", "The SAMLResponse is not a LogoutResponse");
            return;
        }
        LogoutResponse response = (LogoutResponse) message;
        checkMessage(response, "SAMLResponse", response.getIssuer(), response.getDestination(), response.getIssueInstant());
        StatusCode status = response.getStatus() == null ? null : response.getStatus().getStatusCode();
        if (status == null || !StatusCode.SUCCESS.equals(status.getValue())) {
            add(ResultType.LOGOUT_STATUS_CODE_NOT_SUCCESS, "status", response.getStatus(), "statusCode", status == null ? null : status.getValue());
        }
        String inResponseTo = response.getInResponseTo();
        if (result.getResults().isEmpty()
                && (inResponseTo == null || !spi.getAuthnStateCache(req).consumeRequestId(inResponseTo))) {
            add(ResultType.LOGOUT_UNEXPECTED_IN_RESPONSE_TO, "inResponseTo", inResponseTo);
        }
        if (result.getResults().isEmpty()) {
            spi.logoutSuccess(result);
        } else {
            spi.logoutFailed(result);
        }
    }

    /**
     * IdP-initiated logout: a valid LogoutRequest ends the local session when it names it (by the
     * SPI's policy; a session without SAML identification is ended too) and is answered with a
     * signed LogoutResponse. An invalid one gets logoutFailed and no answer.
     */
    void handleLogoutRequest() throws IOException {
        XMLObject message = read("SAMLRequest");
        if (message == null) {
            return;
        }
        if (!(message instanceof LogoutRequest) || ((LogoutRequest) message).getID() == null) {
            fail(ResultType.MESSAGE_INVALID, "error", "The SAMLRequest is not a LogoutRequest with an ID");
            return;
        }
        LogoutRequest request = (LogoutRequest) message;
        String idpLogoutUrl = spi.getIdpSingleLogoutServiceURL();
        if (!spi.isSingleLogoutEnabled() || ResponseValidator.blankToNull(idpLogoutUrl) == null) {
            fail(ResultType.SINGLE_LOGOUT_NOT_ENABLED);
            return;
        }
        checkMessage(request, "SAMLRequest", request.getIssuer(), request.getDestination(), request.getIssueInstant());
        if (request.getNotOnOrAfter() != null && !request.getNotOnOrAfter().isAfter(now.minus(ResponseValidator.CLOCK_SKEW))) {
            add(ResultType.LOGOUT_ISSUE_INSTANT_INVALID, "notOnOrAfter", request.getNotOnOrAfter(), "now", now);
        }
        if (result.getResults().isEmpty()) {
            Instant expires = now.plusMillis(spi.getIssueInstantLifeTimeMs()).plus(ResponseValidator.CLOCK_SKEW).plus(ResponseValidator.CLOCK_SKEW);
            if (!spi.getReplayCache().check("samllib-logout-request", request.getID(), expires)) {
                add(ResultType.LOGOUT_REQUEST_REPLAYED, "id", request.getID());
            }
        }
        if (!result.getResults().isEmpty()) {
            spi.logoutFailed(result);
            return;
        }

        boolean ended = namesLocalSession(request);
        if (ended) {
            spi.invalidateSession(req, res);
        }
        LogoutResponse response = new LogoutResponseBuilder().buildObject();
        response.setID(spi.nextSamlRequestId());
        response.setInResponseTo(request.getID());
        response.setIssueInstant(SamlTimeUtils.now());
        response.setDestination(idpLogoutUrl);
        response.setIssuer(issuer());
        response.setStatus(ended ? status(StatusCode.SUCCESS, null) : status(StatusCode.RESPONDER, StatusCode.PARTIAL_LOGOUT));
        SamlBindings.sendRedirect(response, "SAMLResponse", idpLogoutUrl, req.getParameter("RelayState"), spi.getSigningCredential(), res);
    }

    private boolean namesLocalSession(LogoutRequest request) {
        SAMLSessionIdentification.ValidationPolicy policy = spi.getSessionIdentificationValidationPolicy();
        if (policy == null) {
            policy = SAMLSessionIdentification.ValidationPolicy.getDefault();
        }
        Optional<SAMLSessionIdentification> local = spi.getSessionIdentification(req);
        if (policy == SAMLSessionIdentification.ValidationPolicy.NONE || local.isEmpty()) {
            return true;
        }
        SAMLSessionIdentification session = local.get();
        NameID nameId = request.getNameID();
        boolean nameIdMatches = nameId != null && Objects.equals(session.getNameId(), nameId.getValue())
                && (session.getNameIdFormat() == null || nameId.getFormat() == null || session.getNameIdFormat().equals(nameId.getFormat()));
        if (policy == SAMLSessionIdentification.ValidationPolicy.NAME_ID) {
            return nameIdMatches;
        }
        return nameIdMatches && (request.getSessionIndexes().isEmpty() || session.getSessionIndex() == null
                || request.getSessionIndexes().stream().anyMatch(index -> session.getSessionIndex().equals(index.getValue())));
    }

    /** Signature, issuer, destination and IssueInstant of a received logout message. */
    private void checkMessage(SignableSAMLObject message, String paramName, Issuer issuer, String destination, Instant issueInstant) {
        String error = SamlBindings.checkMessageSignature(req, paramName, message, spi);
        if (error != null) {
            add(ResultType.LOGOUT_SIGNATURE_INVALID, "error", error);
        }
        String expectedIssuer = spi.getExpectedIdpIssuer();
        if (expectedIssuer != null && (issuer == null || !expectedIssuer.equals(issuer.getValue()))) {
            add(ResultType.LOGOUT_ISSUER_UNEXPECTED_VALUE, "issuer", issuer == null ? null : issuer.getValue(), "expectedIssuer", expectedIssuer);
        }
        String expectedDestination = spi.getLogoutLocation(req);
        if (destination != null && !destination.equals(expectedDestination)) {
            add(ResultType.LOGOUT_DESTINATION_INVALID, "destination", destination, "expectedDestination", expectedDestination);
        }
        Duration lifetime = Duration.ofMillis(spi.getIssueInstantLifeTimeMs());
        if (issueInstant == null || issueInstant.isBefore(now.minus(lifetime)) || issueInstant.isAfter(now.plus(ResponseValidator.CLOCK_SKEW))) {
            add(ResultType.LOGOUT_ISSUE_INSTANT_INVALID, "issueInstant", issueInstant, "now", now);
        }
    }

    /** The message in the parameter; null, after logoutFailed, when it can't be read. */
    private XMLObject read(String paramName) throws IOException {
        try {
            return SamlBindings.decode(req, paramName);
        } catch (IOException | IllegalArgumentException e) {
            fail(ResultType.MESSAGE_INVALID, "error", e.getMessage());
            return null;
        }
    }

    private Issuer issuer() {
        Issuer issuer = new IssuerBuilder().buildObject();
        issuer.setValue(spi.getIssuerName(req));
        return issuer;
    }

    private static Status status(String code, String subCode) {
        Status status = new StatusBuilder().buildObject();
        StatusCode statusCode = new StatusCodeBuilder().buildObject();
        statusCode.setValue(code);
        if (subCode != null) {
            StatusCode nested = new StatusCodeBuilder().buildObject();
            nested.setValue(subCode);
            statusCode.setStatusCode(nested);
        }
        status.setStatusCode(statusCode);
        return status;
    }

    private void add(ResultType type, Object... keysAndValues) {
        result.addResult(type, ResponseValidator.model(keysAndValues));
    }

    private void fail(ResultType type, Object... keysAndValues) throws IOException {
        add(type, keysAndValues);
        spi.logoutFailed(result);
    }
}
