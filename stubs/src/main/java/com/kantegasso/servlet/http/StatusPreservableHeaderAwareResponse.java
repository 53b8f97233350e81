/*
 * Replacement for the maker's servlet facade library: the response handed down the chain for a
 * REST call that the plug-in lets through to the host's own login handling. Status and headers
 * set further down stay readable through getStatus and getHeader.
 */
package com.kantegasso.servlet.http;

public class StatusPreservableHeaderAwareResponse extends HttpServletResponseFacade {

    public StatusPreservableHeaderAwareResponse(HttpServletResponseFacade response) {
        super(response);
    }
}
