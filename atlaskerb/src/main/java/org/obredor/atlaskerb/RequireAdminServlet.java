/*
 * Base of the plug-in's admin pages: only system administrators get through, anyone else is sent
 * to the host's login page. Every page's model carries the host's XSRF token, which the page's
 * forms send back; the base doPostKsso, which each page calls before it changes anything, refuses
 * a post without it (403), and otherwise returns without writing.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

public abstract class RequireAdminServlet extends RequireLoggedInUserServlet {

    private static final String XSRF_TOKEN_ATTRIBUTE = RequireAdminServlet.class.getName() + ".xsrfToken";

    protected final HostApp hostApp;
    private final XsrfTokenAccessor xsrfTokenAccessor;
    private final XsrfTokenValidator xsrfTokenValidator;

    protected RequireAdminServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket.getUserManager(), bucket.getLoginUriProvider());
        this.hostApp = bucket.getHostApp();
        this.xsrfTokenAccessor = bucket.getXsrfTokenAccessor();
        this.xsrfTokenValidator = bucket.getXsrfTokenValidator();
    }

    @Override
    protected boolean mayEnter(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        if (!HttpUrlUtils.isSystemAdmin(userManager, req)) {
            return false;
        }
        req.setAttribute(XSRF_TOKEN_ATTRIBUTE, xsrfTokenAccessor.getXsrfToken(req, resp, true));
        return true;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            super.doPost(request, response);
        } catch (XsrfCheckFailedException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        if (!xsrfTokenValidator.validateFormEncodedToken(req)) {
            throw new XsrfCheckFailedException();
        }
    }

    /** Also holds the XSRF token's parameter name (xsrfTokenName) and value (xsrfToken) for the page's forms. */
    @Override
    protected Map<String, Object> newModel(HttpServletRequestFacade req) {
        Map<String, Object> model = super.newModel(req);
        model.put("xsrfTokenName", xsrfTokenValidator.getXsrfParameterName());
        model.put("xsrfToken", req.getAttribute(XSRF_TOKEN_ATTRIBUTE));
        return model;
    }

    /** Stops a post whose XSRF token is missing or wrong before the page acts on it. */
    private static final class XsrfCheckFailedException extends RuntimeException {
        XsrfCheckFailedException() {
            super("The form's XSRF token is missing or wrong; reload the page and try again");
        }
    }
}
