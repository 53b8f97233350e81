/*
 * Base of the plug-in's pages for logged-in users. It wraps the request and response in the
 * facades and hands GET and POST to doGetKsso and doPostKsso; anyone who may not enter is sent to
 * the host's login page, which brings them back to the page afterwards.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.text.StringEscapeUtils;

public abstract class RequireLoggedInUserServlet extends HttpServlet {

    protected final UserManager userManager;
    private final LoginUriProvider loginUriProvider;

    protected RequireLoggedInUserServlet(UserManager userManager, LoginUriProvider loginUriProvider) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        HttpServletResponseFacade resp = HttpServletResponseFacade.of(response);
        if (mayEnter(req, resp)) {
            doGetKsso(req, resp);
        } else {
            redirectToLogin(req, resp);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        HttpServletResponseFacade resp = HttpServletResponseFacade.of(response);
        if (mayEnter(req, resp)) {
            doPostKsso(req, resp);
        } else {
            redirectToLogin(req, resp);
        }
    }

    /** Whether the request may reach the page: here, whether a user is logged in. */
    protected boolean mayEnter(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        return userManager.getRemoteUserKey(req) != null;
    }

    private void redirectToLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String page = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
        resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(page)).toString());
    }

    protected abstract void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException;

    /** Pages that take no form posts answer 405. */
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * A new model for the page's template, holding what every page uses: the context path, under
     * "html" the escaper the templates pass text through ($html.escapeHtml4(...)), and under
     * "krbCsrfToken" the session's form token (krb_csrf_token), which forms send as krb_token.
     */
    protected Map<String, Object> newModel(HttpServletRequestFacade req) {
        Map<String, Object> model = new HashMap<>();
        HttpSession session = req.getSession(false);
        model.put("contextPath", req.getContextPath());
        model.put("html", new StringEscapeUtils());
        model.put("krbCsrfToken", session == null ? null : session.getAttribute("krb_csrf_token"));
        return model;
    }
}
