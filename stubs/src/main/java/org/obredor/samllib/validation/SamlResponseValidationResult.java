/*
 * Replacement for the maker's SAML service-provider library: the outcome of checking a SAML
 * Response at the assertion consumer service. It holds the parsed Response (with any decrypted
 * assertions added to its assertions), the validated assertions, the InResponseTo, the relay
 * state, the session identification, the request and response of the call, and one
 * ValidationResult per failed check. No results means the Response is valid; the SPI may still
 * add one and treat it as failed.
 */
package org.obredor.samllib.validation;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import obredor.shaded.org.opensaml.saml.saml2.core.Assertion;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;

public class SamlResponseValidationResult {

    private final HttpServletRequestFacade request;
    private final HttpServletResponseFacade response;
    private final List<ValidationResult> results = new ArrayList<>();
    private final List<Assertion> assertions = new ArrayList<>();
    private Response responseObject;
    private String authnRequestID;
    private String relayState;
    private SAMLSessionIdentification sessionIdentification;

    public SamlResponseValidationResult(HttpServletRequestFacade request, HttpServletResponseFacade response) {
        this.request = request;
        this.response = response;
    }

    public List<ValidationResult> getResults() {
        return results;
    }

    public boolean contains(ResultType type) {
        return results.stream().anyMatch(r -> r.getType() == type);
    }

    public void addResult(ResultType type) {
        results.add(new ValidationResult(type));
    }

    public void addResult(ResultType type, Map<String, Object> model) {
        results.add(new ValidationResult(type, model));
    }

    /** The parsed Response; null when the message could not be parsed. */
    public Response getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(Response responseObject) {
        this.responseObject = responseObject;
    }

    /** The assertions of the Response, decrypted, in the order they came. */
    public List<Assertion> getAssertions() {
        return assertions;
    }

    public HttpServletResponseFacade getResponse() {
        return response;
    }

    public HttpServletRequestFacade getRequest() {
        return request;
    }

    /** The Response's InResponseTo: the ID of the AuthnRequest it answers; null when unsolicited. */
    public String getAuthnRequestID() {
        return authnRequestID;
    }

    public void setAuthnRequestID(String authnRequestID) {
        this.authnRequestID = authnRequestID;
    }

    /** The RelayState that came with the Response. */
    public String getRelayState() {
        return relayState;
    }

    public void setRelayState(String relayState) {
        this.relayState = relayState;
    }

    public Optional<SAMLSessionIdentification> getSessionIdentification() {
        return Optional.ofNullable(sessionIdentification);
    }

    public void setSessionIdentification(SAMLSessionIdentification sessionIdentification) {
        this.sessionIdentification = sessionIdentification;
    }
}
