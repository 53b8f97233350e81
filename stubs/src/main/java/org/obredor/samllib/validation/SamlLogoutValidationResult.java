/*
 * Replacement for the maker's SAML service-provider library: the outcome of a single logout step
 * (starting it, or checking the IdP's LogoutResponse or LogoutRequest), with the request and
 * response it happened in. No results means it succeeded.
 */
package org.obredor.samllib.validation;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.obredor.samllib.spi.ServiceProviderSpi;

public class SamlLogoutValidationResult {

    private final ServiceProviderSpi serviceProviderSpi;
    private final HttpServletRequestFacade request;
    private final HttpServletResponseFacade response;
    private final List<ValidationResult> results = new ArrayList<>();

    public SamlLogoutValidationResult(ServiceProviderSpi serviceProviderSpi, HttpServletRequestFacade request,
            HttpServletResponseFacade response) {
        this.serviceProviderSpi = serviceProviderSpi;
        this.request = request;
        this.response = response;
    }

    public List<ValidationResult> getResults() {
        return results;
    }

    public void addResult(ResultType type, Map<String, Object> model) {
        results.add(new ValidationResult(type, model));
    }

    public ServiceProviderSpi getServiceProviderSpi() {
        return serviceProviderSpi;
    }

    public HttpServletRequestFacade getRequest() {
        return request;
    }

    public HttpServletResponseFacade getResponse() {
        return response;
    }
}
